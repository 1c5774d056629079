/*
 * Declares the cloud POST endpoints, both answered with ContentRequestResponse.
 */
package com.obvotec.agylia.agylia.Service.CloudContent

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Retrofit endpoints for the Agylia cloud API
 */
interface CloudContentAPI {

    /**
     * Relative path, resolved against the Retrofit base URL; the configured converter serializes
     * the request object.
     */
    @POST("content-request")
    fun getContentRequest(@Body cloudContentRequest : CloudContentRequest): Call<ContentRequestResponse>

    @POST("DownloadRequest")
    fun getDownloadUrl(@Body requestBody: RequestBody): Call<ContentRequestResponse>

}
