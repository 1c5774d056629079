package com.obvotec.agylia.agylia.Service.AuthenticatorService

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Retrofit endpoints for the Agylia Connect API
 */
interface AuthenticatorServiceAPI{

    /**
     *  Call to auth user. resp success if valid user
     */
    @POST("/ValidateCredentials")
    fun authUserCall(
            @Header("Authorization") authorization : String?,
            @Body body : RequestBody
    ) : Call<AuthResponse>;

    /**
     *  Call to auth custom scope endpoint. Resp success
     *  if user is valid sign in for the scope
     */
    @POST("/SignIn")
    fun SignInCall(
            @Header("Authorization") authorization:String?,
            @Body body: RequestBody
    ) : Call<SignInResponse>;

}
