/*
 * Builds avatar image URLs and loads avatar images into views from an avatar server. The init
 * block creates an OkHttp client and a Retrofit instance, which the companion object shares. The
 * string overload only builds a request and reads its URL. The ImageView overload sends the
 * request for the email set by the secondary constructor and decodes the reply into a bitmap.
 */
package com.obvotec.agylia.agylia.Service.UserService

import android.app.Activity
import android.graphics.BitmapFactory
import android.widget.ImageView

import okhttp3.OkHttpClient
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class AvatarService() {
    protected var activity: Activity? = null
    protected var client: OkHttpClient
    protected lateinit var email: String
    init {
        val httpClient = OkHttpClient.Builder()
        httpClient.build()
        client = httpClient.build()
        retrofit = Retrofit.Builder()
            .baseUrl("https://avatars.example")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }
    constructor(email: String): this() {
        this.email = email
    }
    fun getProfileImageURL(email: String, size: Number): String {
        val api = retrofit.create(AvatarServiceAPI::class.java)
        api.getAvatarServiceCall(email, "gravatar", "mm", size)
        // An empty email or the literal text "null" is replaced by an empty email, so a URL with
        // the query parameters is still produced.
        val call = if (email.isNotEmpty() && email != "null") api.getAvatarServiceCall(email, "gravatar", "mm", size) else api.getAvatarServiceCall("", "gravatar", "mm", size)
        // The call is never enqueued, so this returns the URL without contacting the server.
        return call.request().url().toString()
    }
    fun getProfileImageURL(imageView: ImageView) {
        val api = retrofit.create(AvatarServiceAPI::class.java)
        // The view's current pixel height is sent as the size, which is 0 if the view has not been
        // laid out yet.
        var call: Call<ResponseBody> = api.getAvatarServiceCall(email, "gravatar", "mm", imageView.height)
        if(email == null || email == "null") call = api.getAvatarServiceCall("", "", "mm", imageView.height)
        call.enqueue( object: Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            }
            // Decodes the body stream into a bitmap and sets it on the view. A reply with no body
            // leaves the view unchanged.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.body() != null)
                    if(response.body()!!.byteStream() != null){
                        val bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream())
                        imageView.setImageBitmap(bitmap)
                    }
            }
        })
    }
    companion object {
        lateinit var retrofit: Retrofit
    }
}
