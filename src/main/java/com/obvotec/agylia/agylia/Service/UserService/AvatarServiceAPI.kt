/*
 * Describes the avatar request. The email fills the path segment after /avatar/, and the other
 * three arguments become the d, default and size query parameters.
 */
package com.obvotec.agylia.agylia.Service.UserService

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface AvatarServiceAPI {
    @GET("/avatar/{uid}")
    fun getAvatarServiceCall(
        @Path("uid") email: String,
        @Query("d") gravatar: String,
        @Query("default") identicon: String,
        @Query("size") size: Number
    ): Call<ResponseBody>
}
