/*
 * Declares the GET request to the user info endpoint, which sends the caller's value as the
 * Authorization header.
 */
package com.obvotec.agylia.agylia.Service.SSOService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

interface SSOServiceAPI {
    @GET("/userinfo/")
    fun getProfileInfoCall(@Header("Authorization") token: String): Call<SSOUser>
}
