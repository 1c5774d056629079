package com.obvotec.agylia.agylia.Service.CloudContent

import android.util.Log
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/**
 * Manager class for building Retrofit caller
 * Builds singleton for client server behavior
 */
class CloudContentAPIManager{

    companion object {

        /**
         * Shared by every instance and replaced by each constructor call. Reading it before any
         * manager is built throws.
         */
        lateinit var retrofit: Retrofit
    }

    //Basic auth token sent in the header of each call
    internal var authToken: String

    /**
     * Builds singleton retrofit caller, must be run before getFileDownloadUrl
     * @param hostName the server host for the API, https:// will be added
     * @param port the server port, added after the host
     */
    constructor(hostName: String, port: String, applicationScope: ApplicationScope){

        //Interceptor to add auth token to header of call
         val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(AddAuthHeader())
                .build();

        okHttpClient.newBuilder().build()

        // The token is computed once here. The interceptor reads this field on each request, so
        // the order against building the client does not matter.
        authToken = applicationScope.getCredentials();
        authToken =  "Basic " + Base64.encodeBase64String(authToken.toByteArray(Charsets.UTF_8));

        CloudContentAPIManager.retrofit = Retrofit.Builder()
                .baseUrl("https://$hostName:$port/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()

    }

    /**
     * Get cloud media file url for the client to download
     * @param contentRequest request body for the request for media file download url
     * @param callback callback for request response
     */
    fun getFileDownloadUrl(
            contentRequest: CloudContentRequest,
            callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse> {

        // Uses the most recently built Retrofit, so requests carry the token of whichever manager
        // was constructed last.
        val client = CloudContentAPIManager.retrofit.create<CloudContentAPI>(CloudContentAPI::class.java)
        // The Gson converter sends all four fields under their @SerializedName keys, including
        // empty strings.
        val call = client.getContentRequest(contentRequest)

        call.enqueue(callback)
        return call
    }

    /**
     * Builds request call to get download url
     * @param contentRequest ContentRequest object representing request body
     * @param callback callback to override
     * @return the call enqueued
     */
    fun getDownloadUrl(contentRequest: CloudContentRequest,
                       callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse>{

        //Build Retrofit request
        val client = CloudContentAPIManager.retrofit.create<CloudContentAPI>(CloudContentAPI::class.java);
        // Only launch and ref are sent; ipAddress and scope are dropped.
        val body = GetDownloadURLBody(contentRequest.launch, contentRequest.ref);
        val cloudReqBodyString = Gson().toJson(body);
        val reqBody = RequestBody.create(MediaType.parse("text/plain"), cloudReqBodyString);

        Log.d("API", cloudReqBodyString);

        val call = client.getDownloadUrl(reqBody);

        //Enqueue request
        call.enqueue(callback);

        // The call is already enqueued. Callers may cancel it, but enqueuing or executing it again
        // throws IllegalStateException.
        return call;
    }


    /**
     * Sends to the same DownloadRequest endpoint with the same body as getDownloadUrl.
     */
    fun getTaskAttachmentUrl(contentRequest: CloudContentRequest,
                       callback: Callback<ContentRequestResponse>): Call<ContentRequestResponse>{

        //Build Retrofit request
        val client = CloudContentAPIManager.retrofit.create<CloudContentAPI>(CloudContentAPI::class.java);
        val body = GetDownloadURLBody(contentRequest.launch, contentRequest.ref);
        val cloudReqBodyString = Gson().toJson(body);
        val reqBody = RequestBody.create(MediaType.parse("text/plain"), cloudReqBodyString);
        val call = client.getDownloadUrl(reqBody);

        //Enqueue request
        call.enqueue(callback);

        return call;
    }

    /**
     * Interceptor for adding the users auth info
     * to the call header
     */
    private inner class AddAuthHeader : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            //Add the auth to header
            val request = chain.request();
            // header() replaces any Authorization value already on the request instead of adding a
            // second one.
            val newRequest = request.newBuilder()
                    .header("Authorization", authToken)
                    .build();
            return chain.proceed(newRequest);
        }
    }
}
