/*
 * Retrofit interface for the two postcode lookups, each returning a Call that the service
 * enqueues.
 */
package com.obvotec.agylia.agylia.Service.PostcodeService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface PostcodeAPI {

    /**
     * Both lookups ask for JSON; the leading slash resolves this path from the host root.
     */
    @Headers("Accept: application/json")
    @GET("/postcodes/")
    fun lookUpLatLon(
            @Query("lon") lon: String,
            @Query("lat") lat: String
    ): Call<LatLonResult>

    /**
     * The postcode fills the path segment, which Retrofit URL-encodes.
     */
    @Headers("Accept: application/json")
    @GET("postcodes/{postcode}")
    fun lookUpPostcode(
            @Path("postcode") postcode: String
    ): Call<PostcodeResult>
}
