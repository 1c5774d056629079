/*
 * Gson-mapped uid and ref values for an event interest; the public getters turn a missing or null
 * field into an empty string.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class RegisterEventInterestBodyParams(
    @SerializedName("uid") private val _userId: String?,
    @SerializedName("ref") private val _eventId: String?
) {
    val eventId: String
        get() = _eventId ?: ""

    val userId: String
        get() = _userId ?: ""
}
