/*
 * Wraps the remote endpoint described by PAPIEndpointAPI so that callers can fetch user profiles,
 * catalogues, attachments and certificates, enrol and unenrol learners, register and update users,
 * and manage tasks. Each public method does its work inside a getService block, which receives an
 * API instance as it. Inside that block the method builds a request body, adds a Basic
 * authorization header from buildAuthToken, and then either enqueues the call with the caller's
 * callback or returns the call unstarted. Some bodies are serialized to JSON by Gson and wrapped
 * as a text/plain RequestBody, while others are passed as objects directly to the interface
 * method.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Certification.CertificationResult
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterUserBody
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody
import com.obvotec.agylia.agylia.Service.DiscoverableService
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.AddCommentBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.CancelTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.DeleteEvidenceBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.EnrolTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.GetTaskBody
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task.SetTaskBody
import com.obvotec.agylia.agylia.Util.Logger
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64
import com.google.gson.Gson

import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Response

/**
 * The class is typed to PAPIEndpointAPI, so the it inside every getService block is that
 * interface, and the application used by buildAuthToken comes from DiscoverableService.
 */
class PAPIEndpoint(application: AgyliaApplication): DiscoverableService<PAPIEndpointAPI>(application, PAPIEndpointAPI::class.java) {
    /**
     * Supplies DiscoverableService with the name of this service.
     */
    override fun getServiceName(): String {
        return "papi"
    }

    /**
     * Serializes the username into a GetUserInfoBody JSON string and sends it as plain text, so
     * the server receives the raw JSON text. The callback gets the UserProfile or the failure.
     */
    fun GetUserProfile(username: String, callback: retrofit2.Callback<UserProfile>) {
        getService {
            val getUserInfo = GetUserInfoBody(username)

            val gson = Gson()
            var data = gson.toJson(getUserInfo)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.getUserInfo(authToken, body).enqueue(callback)
        }
    }

    /**
     * Passes the GetCatalogueBody object directly to getCatalogue rather than wrapping it as text,
     * so its encoding depends on how the interface declares that parameter.
     */
    fun GetUserCatalogue(user: String, callback: retrofit2.Callback<UserCatalogue>) {
        getService {
            val getCatalogue = GetCatalogueBody(user)

            val gson = Gson()
            gson.toJson(getCatalogue)

            val authToken = buildAuthToken()
            it.getCatalogue(authToken, getCatalogue).enqueue(callback)
        }
    }

    /**
     * Looks up attachments by ref and delivers them to the callback as a list.
     */
    fun GetAttachments(ref: String, callback: retrofit2.Callback<List<Attachment>>) {
        getService {
            val getAttachments = GetAttachmentsBody(ref)

            val gson = Gson()
            gson.toJson(getAttachments)

            val authToken = buildAuthToken()
            it.getAttachments(authToken, getAttachments).enqueue(callback)
        }
    }

    /**
     * enrol and unenrolLearner send the same EnrolTaskBody of user and ref and differ only in the
     * interface method called. Their Void callback reads no response body.
     */
    fun enrol(user: String, ref: String, callback: retrofit2.Callback<Void>) {
        getService {
            val enrolTaskBody = EnrolTaskBody(user, ref)
            val authToken = buildAuthToken()

            it.enrolLearner(authToken, enrolTaskBody).enqueue(callback)
        }
    }

    fun unenrolLearner(user: String, ref: String, callback: retrofit2.Callback<Void>) {
        getService {
            val enrolTaskBody = EnrolTaskBody(user, ref)
            val authToken = buildAuthToken()

            it.unenrolLearner(authToken, enrolTaskBody).enqueue(callback)
        }
    }

    /**
     * Returns the Call without executing it, so the caller chooses between execute and enqueue.
     * The value returned is whatever the block assigned by the time getService returns, and it is
     * still null if the block has not run by then. Only the user is sent, reusing
     * GetCatalogueBody.
     */
    fun getLearnerCertificates(user: String): Call<CertificationResult>? {
        var certs: Call<CertificationResult>? = null
        getService {
            val getCatalogue = GetCatalogueBody(user)
            val authToken = buildAuthToken()

            certs = it.getLearnerCertificates(authToken, getCatalogue)
        }

        return certs
    }

    /**
     * Returns a raw ResponseBody call, so the caller reads the certificate content itself; the
     * nullable return follows the same rule as getLearnerCertificates.
     */
    fun getLearnerCertificate(user: String, ref: String): Call<ResponseBody>? {
        var cert: Call<ResponseBody>? = null
        getService {
            val getCert = GetCertBody(user, ref)
            val authToken = buildAuthToken()

            cert = it.getLearnerCertificate(authToken, getCert)
        }

        return cert
    }

    /**
     * The user is identified by the profile's params.ref. item.id!! throws a NullPointerException
     * for an item without an id, before any request is created.
     */
    fun UpdateUserCatalogueItem(userProfile: UserProfile, item: CatalogueItem, status: String, callback: retrofit2.Callback<Void>) {
        getService {
            val update = UpdateItemBody(userProfile.params.ref, item.id!!, status)
            it.updateItemStatus(buildAuthToken(), update).enqueue(callback)
        }
    }

    /**
     * The user id is serialized to JSON and sent as a text/plain body. The Void callback only
     * reports success or failure.
     */
    fun ResetPassword(userId: String, callback: retrofit2.Callback<Void>) {
        getService {
            val update = ResetUserPasswordBody(userId)

            val gson = Gson()
            var data = gson.toJson(update)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.resetPassword(authToken, body).enqueue(callback)
        }
    }

    /**
     * Takes no callback, so the caller never learns the outcome; results are only logged.
     */
    fun RegisterDevice(platform: String, name: String, uuid: String, token: String) {
        getService {

            val registerDeviceBody = RegisterDeviceBody(platform, name, uuid, token)

            val gson = Gson()
            val data = gson.toJson(registerDeviceBody)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.registerDevice(authToken, body).enqueue(object : retrofit2.Callback<Void> {
                override fun onResponse(call: Call<Void>, response: Response<Void>) {
                    // Retrofit passes non-2xx responses to onResponse as well, so isSuccessful
                    // separates them and the HTTP status message is logged.
                    if (!response.isSuccessful) {
                        Logger.getInstance().createFlurryLog("NotificationService", "NotificationService unSuccessful: ${response.message()}")
                    }
                }

                // Network errors and errors while building or reading the call arrive here instead
                // of in onResponse.
                override fun onFailure(call: Call<Void>, t: Throwable) {
                    Logger.getInstance().createFlurryLog("NotificationService", "NotificationService failed: ${t.message}")
                }
            })
        }
    }

    /**
     * Sends no request body; the authorization header is the only input.
     */
    fun GetProfileFields(callback: retrofit2.Callback<Field>) {
        getService {
            val update = ResetUserPasswordBody("")

            val authToken = buildAuthToken()
            it.getProfileFields(authToken).enqueue(callback)
        }
    }

    /**
     * The username and event id are nested inside a params wrapper before serialization, so the
     * JSON carries them as an inner object rather than as top-level fields.
     */
    fun RegisterInterest(username: String, eventId: String, callback: retrofit2.Callback<Void>) {
        getService {
            val eventInterest = RegisterEventInterestBody(
                RegisterEventInterestBodyParams(username, eventId)
            )

            val gson = Gson()
            var data = gson.toJson(eventInterest)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.registerEventInterest(authToken, body).enqueue(callback)
        }
    }

    /**
     * The whole RegisterUserBody is serialized to JSON and sent as text/plain.
     */
    fun registerUser(registerUserBody: RegisterUserBody, callback: retrofit2.Callback<Void>) {
        getService {
            val gson = Gson()
            val data = gson.toJson(registerUserBody)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.registerUser(authToken, body).enqueue(callback)

        }
    }

    /**
     * Serializes UpdateUserBody the same way and sends it through the registerUser interface
     * method.
     */
    fun updateUser(editUserBody: UpdateUserBody, callback: retrofit2.Callback<Void>) {
        getService {
            val gson = Gson()
            val data = gson.toJson(editUserBody)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.registerUser(authToken, body).enqueue(callback)

        }
    }

    /**
     * Follows the nesting pattern of RegisterInterest. enrolmentStatus is forwarded unchanged as a
     * string, so its accepted values are set by the server.
     */
    fun UpdateUserSessionEnrolment(username: String, sessionId: String, enrolmentStatus: String, callback: retrofit2.Callback<Void>) {
        getService {
            val eventBody = UpdateSessionEnrolmentBody(
                UpdateSessionEnrolmentParams(username, sessionId, enrolmentStatus)
            )

            val gson = Gson()
            var data = gson.toJson(eventBody)
            val body = RequestBody.create(MediaType.parse("text/plain"), data)

            val authToken = buildAuthToken()
            it.updateSessionEnrolment(authToken, body).enqueue(callback)
        }
    }

    /**
     * The status is passed as a direct argument to getStatus rather than in a body, and the
     * callback receives a GetStatusResponse.
     */
    fun getRegisterStatus(status: String, callback: retrofit2.Callback<GetStatusResponse>) {
        getService {
            val authToken = buildAuthToken()
            it.getStatus(authToken, status).enqueue(callback)
        }
    }

    /**
     * This method and the task methods below take a body already built from APIBody.Task and pass
     * that object directly to the interface.
     */
    fun getTask(getTaskBody: GetTaskBody, callback: retrofit2.Callback<TaskItem>) {
        val gson = Gson()
        var data = gson.toJson(getTaskBody)
        getService {
            val authToken = buildAuthToken()
            it.getTask(authToken, getTaskBody).enqueue(callback)
        }
    }

    fun SetTask(setTaskBody: SetTaskBody, callback: retrofit2.Callback<Void>) {
        val gson = Gson()
        var data = gson.toJson(setTaskBody)
        getService {
            val authToken = buildAuthToken()
            it.setTask(authToken, setTaskBody).enqueue(callback)
        }
    }

    fun CancelTask(cancelTaskBody: CancelTaskBody, callback: retrofit2.Callback<Void>) {
        val gson = Gson()
        var data = gson.toJson(cancelTaskBody)
        getService {
            val authToken = buildAuthToken()
            it.cancelTask(authToken, cancelTaskBody).enqueue(callback)
        }
    }

    fun addTaskComment(addCommentBody: AddCommentBody, callback: retrofit2.Callback<Void>) {
        val gson = Gson()
        var data = gson.toJson(addCommentBody)
        getService {
            val authToken = buildAuthToken()
            it.addTaskComment(authToken, addCommentBody).enqueue(callback)
        }
    }

    fun deleteTaskEvidence(deleteEvidence: DeleteEvidenceBody, callback: retrofit2.Callback<Void>) {
        val gson = Gson()
        var data = gson.toJson(deleteEvidence)
        getService {
            val authToken = buildAuthToken()
            it.deleteTaskEvidence(authToken, deleteEvidence).enqueue(callback)
        }
    }

    /**
     * Builds an HTTP Basic Authorization value from the application scope's credentials, encoding
     * the string's UTF-8 bytes as Base64. For example, credentials a:b give bytes 61 3A 62, which
     * encode to YTpi, so the header is "Basic YTpi". The token is rebuilt on every request, so
     * changed credentials apply to the next call. The !! throws a NullPointerException when
     * getApplicationScope returns null, and no request is then created.
     */
    private fun buildAuthToken(): String {
        val credentials = application.getApplicationScope()!!.getCredentials()
        return "Basic " + Base64.encodeBase64String(credentials.toByteArray())
    }
}
