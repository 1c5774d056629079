/*
 * Sends credential-check and sign-in requests through the API that getService supplies. Both
 * public methods serialize a body with Gson, send it as text/plain with a Basic Authorization
 * header built from the application scope's credentials, and enqueue the call, so results arrive
 * only through the caller's Retrofit callback.
 */
package com.obvotec.agylia.agylia.Service.AuthenticatorService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Service.DiscoverableService
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Callback

/**
 * Service to call Agylia Connect API to authenticate & sign on as a user
 */
class AuthenticatorService (application: AgyliaApplication) : DiscoverableService<AuthenticatorServiceAPI>(application, AuthenticatorServiceAPI::class.java){

    override fun getServiceName() = "papi";

    /**
     * Enqueues a call to the auth endpoint
     */
    fun AuthUser(authCallBody: AuthCallBody, callback: Callback<AuthResponse>){
        getService { authenticatorServiceAPI: AuthenticatorServiceAPI ->

            val jsonBodyString = Gson().toJson(authCallBody)
            // The JSON string is passed as a raw body, so no Retrofit converter touches it.
            val body = RequestBody.create(MediaType.parse("text/plain"), jsonBodyString)
            val authBasicToken = buildAuthToken()

            // Enqueue returns at once; the response or failure goes to callback.
            authenticatorServiceAPI.authUserCall(authBasicToken, body).enqueue(callback)
        }
    }

    /**
     * Enqueues a call to the sign in endpoint
     */
    fun SignInUser(username : String, callback: Callback<SignInResponse>){
        getService { authenticatorServiceAPI: AuthenticatorServiceAPI ->

            val applicationScope = this.application.applicationScope;

            // Platform is "android/" plus the scope name; throws if applicationScope is null.
            val callBody = SignInCallBody(username, "android/"+applicationScope!!.getName());
            val jsonBodyString = Gson().toJson(callBody)
            val body = RequestBody.create(MediaType.parse("text/plain"), jsonBodyString)
            val authBasicToken = buildAuthToken()

            authenticatorServiceAPI.SignInCall(authBasicToken, body).enqueue(callback)
        }
    }

    private fun buildAuthToken(): String {

        val applicationScope = this.application.applicationScope;

        val credentials = applicationScope!!.getCredentials();
        // The credentials string is UTF-8 encoded, then Base64 encoded after the "Basic " prefix;
        // a null scope throws here.
        return "Basic " + Base64.encodeBase64String(credentials.toByteArray( Charsets.UTF_8));

    }
}
