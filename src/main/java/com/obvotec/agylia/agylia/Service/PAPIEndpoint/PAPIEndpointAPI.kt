/*
 * Declares the Retrofit calls to the remote learning service, each returning a Call that does
 * nothing until the caller executes or enqueues it. Every method sends the caller's Authorization
 * string unchanged as a header, and paths resolve against the base URL of the Retrofit instance.
 * POST bodies are either the typed body classes in this package, serialized by the configured
 * converter, or prebuilt RequestBody objects passed through as is. Responses typed as Void carry
 * no parsed result, so only the status matters.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.AddCommentBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.CancelTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.DeleteEvidenceBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.EnrolTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.SetTaskBody

import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface PAPIEndpointAPI
{
    @POST("GetCatalogue")
    fun getCatalogue(
        @Header("Authorization") authorization:String,
        @Body body:GetCatalogueBody
    ):Call<UserCatalogue>

    // Takes a prebuilt RequestBody rather than GetUserInfoBody, so the caller sets the JSON shape
    // and the content type.
    @POST("GetUser")
    fun getUserInfo(
            @Header("Authorization") authorization: String,
            @Body body: RequestBody
    ): Call<UserProfile>

    // Reuses GetCatalogueBody, so an empty uid is sent as AppUser here as well.
    @POST("LearnerCertificates")
    fun getLearnerCertificates(
            @Header("Authorization") authorization:String,
            @Body body:GetCatalogueBody
    ):Call<CertificationResult>

    // Returns the raw ResponseBody instead of a converted object, leaving the caller to read the
    // stream and close it.
    @POST("LearnerCertificate")
    fun getLearnerCertificate(
            @Header("Authorization") authorization:String,
            @Body body:GetCertBody
    ): Call<ResponseBody>

    @POST("GetAttachments")
    fun getAttachments(
            @Header("Authorization") authorization: String,
            @Body body: GetAttachmentsBody
    ): Call<List<Attachment>>

    // Enrol and unenrol post the same EnrolTaskBody; only the endpoint path differs between the
    // two calls.
    @POST("EnrolLearner")
    fun enrolLearner(
            @Header("Authorization") authorization: String,
            @Body body: EnrolTaskBody
    ): Call<Void>

    @POST("UnenrolLearner")
    fun unenrolLearner(
            @Header("Authorization") authorization: String,
            @Body body: EnrolTaskBody
    ): Call<Void>

    @POST("ResetPassword")
    fun resetPassword(
            @Header("Authorization") authorization:String,
            @Body body: RequestBody
    ): Call<Void>

    // One of two GET calls, so it sends no body, only the header.
    @GET("ProfileFields")
    fun getProfileFields(
            @Header("Authorization") authorization: String
    ): Call<Field>

    @POST("RegisterDevice")
    fun registerDevice(
            @Header("Authorization") authorization: String,
            @Body requestBody: RequestBody
    ): Call<Void>

    @POST("SetUser")
    fun registerUser(
            @Header("Authorization") authorization: String,
            @Body requestBody: RequestBody
    ): Call<Void>

    @POST("SetUserEventInterest")
    fun registerEventInterest(
        @Header("Authorization") authorization: String,
        @Body requestBody: RequestBody
    ): Call<Void>

    // Uses the typed UpdateItemBody, where the item id travels as ref.
    @POST("SetUserContentStatus")
    fun updateItemStatus(
            @Header("Authorization") authorization: String,
            @Body body: UpdateItemBody
    ): Call<Void>

    @POST("SetUserSessionEnrollment")
    fun updateSessionEnrolment(
            @Header("Authorization") authorization: String,
            @Body body: RequestBody
    ): Call<Void>

    @POST("tasks/GetTask")
    fun getTask(
            @Header("Authorization") authorization: String,
            @Body body: GetTaskBody
    ):Call<TaskItem>

    // Four methods post to tasks/SetTask; they differ only in the body type they send.
    @POST("tasks/SetTask")
    fun addTaskComment(
            @Header("Authorization") authorization: String,
            @Body body: AddCommentBody
    ):Call<Void>

    @POST("tasks/SetTask")
    fun cancelTask(
            @Header("Authorization") authorization: String,
            @Body body: CancelTaskBody
    ):Call<Void>

    @POST("tasks/SetTask")
    fun deleteTaskEvidence(
            @Header("Authorization") authorization: String,
            @Body body: DeleteEvidenceBody
    ):Call<Void>

    @POST("tasks/SetTask")
    fun setTask(
            @Header("Authorization") authorization: String,
            @Body body: SetTaskBody
    ):Call<Void>

    // The status argument replaces {status} in the path, and Retrofit URL-encodes it by default,
    // so a value of In Progress becomes In%20Progress.
    @GET("status/{status}")
    fun getStatus(
        @Header("Authorization") authorization: String,
        @Path("status") status: String
    ):Call<GetStatusResponse>

}
