/*
 * Sends statements and agent state to the service at lrsConfig.endPoint, using the token and agent
 * from LrsConfig. The constructor builds one Retrofit per instance over an OkHttp client that has
 * a Stetho network interceptor. Each method creates an ExperienceServiceAPI from that Retrofit and
 * enqueues the call, passing the result to the caller's Callback. Agent state travels as a JSON
 * object, and statement batches go as one JSON array. sendExperienced builds a single statement by
 * hand.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.LrsConfig
import com.obvotec.agylia.agylia.R
import com.facebook.stetho.okhttp3.StethoInterceptor
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ExperienceService {

    private val lrsConfig : LrsConfig

    private val retrofit: Retrofit

    constructor(lrsConfig : LrsConfig) {
        this.lrsConfig = lrsConfig

        val okHttpClient = OkHttpClient.Builder()
                .addNetworkInterceptor(StethoInterceptor())
                .build()

       // endPoint is nullable, and !! makes construction throw a NullPointerException when it is
       // null, before any request is made.
       this.retrofit = Retrofit.Builder()
                .baseUrl(lrsConfig.endPoint!!)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
    }

    fun GetStates(callback: Callback<JsonObject>) {
        retrofit.create(ExperienceServiceAPI::class.java)
                .getAgentStates(lrsConfig.authToken, lrsConfig.agent)
                .enqueue(callback)
    }

    fun SetStates(states: JsonObject, callback: Callback<Void>) {
        retrofit.create(ExperienceServiceAPI::class.java)
                .sendAgentStates(lrsConfig.authToken, lrsConfig.agent, states)
                .enqueue(callback)
    }

    /**
     * Copies the statements into a JsonArray in list order, so all of them go in one POST; an
     * empty list sends [].
     */
    fun SendStatements(statements: List<JsonObject>, callback: Callback<Void>) {
        val experienceServiceAPI = retrofit.create(ExperienceServiceAPI::class.java)

        val jsonArr = JsonArray()

        for(statement in statements){
            jsonArr.add(statement)
        }

        experienceServiceAPI.sendStatementsCall(lrsConfig.authToken, jsonArr) .enqueue(callback)
    }

    fun sendExperienced(activity: BaseActivity, item: CatalogueItem, callback: Callback<Void>){
        // This local lrsConfig comes from the signed-in application and shadows the constructor's
        // one, so the agent and token used here can differ from those used by GetStates and
        // SetStates.
        val lrsConfig = activity.agyliaApplication.signInResponse.lrsConfig
        val statementId = UUID.randomUUID().toString()
        val experienceServiceAPI = retrofit.create(ExperienceServiceAPI::class.java)
        val tz = TimeZone.getTimeZone("UTC")
        // The pattern has minute precision and drops seconds, so 09:41:37 UTC is written as
        // ...T09:41Z.
        val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'") // Quoted "Z" to indicate UTC, no timezone offset
        df.timeZone = tz
        val timestamp = df.format(Date())
        // Built by string concatenation. agent is inserted without quotes, so it must already be
        // JSON object text. activityId and the resource name must contain no quotes or backslashes
        // for the result to stay valid JSON. The platform becomes app-android- followed by the
        // lowercased consul_name resource.
        val statement = "{\n" +
                "  \"id\": \"" + statementId + "\",\n" +
                "  \"timestamp\": \"" + timestamp + "\",\n" +
                "  \"actor\": " + lrsConfig.agent + ",\n" +
                "  \"verb\": {\n" +
                "    \"id\": \"http://adlnet.gov/expapi/verbs/experienced\",\n" +
                "    \"display\": {\n" +
                "      \"en\": \"Experienced\"\n" +
                "    }\n" +
                "  },\n" +
                "  \"context\": {\n" +
                "    \"platform\": \"app-android-" + activity.getResources().getString(R.string.consul_name).toLowerCase() + "\" \n" +
                "  },\n" +
                "  \"object\": {\n" +
                "    \"id\": \"" + item.activityId + "\",\n" +
                "    \"objectType\": \"Activity\"\n" +
                "  }\n" +
                "}"
        // Sent as text/plain. The same UUID appears both as the body's id and as the statementId
        // query parameter of the PUT.
        val body = RequestBody.create(
                MediaType.parse("text/plain"),
                statement
        )
        val token = lrsConfig.authToken
        experienceServiceAPI.sendStatementCall(token, body, statementId).enqueue(callback)
    }


}
