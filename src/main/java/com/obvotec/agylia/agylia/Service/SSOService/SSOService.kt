/*
 * Requests the user's profile from an identity server. The constructor builds an OkHttp client and
 * a Retrofit instance for the given base URL, and getProfileInfo sends the token as a bearer
 * header.
 */
package com.obvotec.agylia.agylia.Service.SSOService

import android.app.Activity

import okhttp3.OkHttpClient

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class SSOService(baseurl: String) {
    protected var activity: Activity? = null
    protected var client: OkHttpClient
    private var email: String? = null
    init {
        val httpClient = OkHttpClient.Builder()
        httpClient.build()
        client = httpClient.build()
        retrofit = Retrofit.Builder()
            .baseUrl(baseurl)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
    }
    fun getProfileInfo(token: String, callback: Callback<SSOUser>){
        val api = retrofit.create(SSOServiceAPI::class.java)
        api.getProfileInfoCall("Bearer $token").enqueue(callback)
    }
    companion object {
        /**
         * Shared by all instances, so each new SSOService points it at its own base URL for every
         * caller.
         */
        lateinit var retrofit: Retrofit
    }
}
