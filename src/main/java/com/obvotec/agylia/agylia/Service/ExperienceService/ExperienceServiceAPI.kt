/*
 * Retrofit endpoints for the experience service. Agent state is fetched and posted using an agent
 * query value, a single statement is sent with PUT and its id as a query parameter, and statement
 * batches are sent with POST as a JSON array. Every call passes the caller's token unchanged as
 * the Authorization header.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface ExperienceServiceAPI {
    @GET("/agent/states")
    fun getAgentStates(@Header("Authorization") authToken: String,
                       @Query("agent") agent: String): Call<JsonObject>

    @POST("/agent/states")
    fun sendAgentStates(@Header("Authorization") authToken: String,
                        @Query("agent") agent: String,
                        @Body statements: JsonObject): Call<Void>

    @PUT("/statements")
    fun sendStatementCall(@Header("Authorization") authToken: String, @Body statement: RequestBody, @Query("statementId") statementId: String): Call<Void>

    @POST("/statements")
    fun sendStatementsCall(@Header("Authorization") authToken: String,
                            @Body statements: JsonArray): Call<Void>
}
