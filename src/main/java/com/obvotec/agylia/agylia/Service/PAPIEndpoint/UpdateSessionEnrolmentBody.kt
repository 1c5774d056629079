/*
 * Gson request wrapper putting session enrolment values under a nullable params key.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class UpdateSessionEnrolmentBody(
    @SerializedName("params") val params: UpdateSessionEnrolmentParams?
)
