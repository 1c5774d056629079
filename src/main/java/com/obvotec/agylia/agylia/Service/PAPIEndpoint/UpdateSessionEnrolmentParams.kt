/*
 * Gson-mapped uid, session ref and status for a session enrolment change; the getters map null
 * fields to empty strings.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class UpdateSessionEnrolmentParams(
    @SerializedName("uid") private val _userId: String?,
    @SerializedName("ref") private val _sessionId: String?,
    @SerializedName("status") private val _status: String?
) {
    val sessionId: String
        get() = _sessionId ?: ""

    val userId: String
        get() = _userId ?: ""

    val status: String
        get() = _status ?: ""

    /**
     * Status strings to use for the status field when enrolling or unenrolling.
     */
    companion object {
        const val UNENROL_STATUS = "NotEnrolled"
        const val ENROL_STATUS = "Enrolled"
    }
}
