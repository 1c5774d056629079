/*
 * Gson request wrapper putting event interest values under a nullable params key.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.google.gson.annotations.SerializedName

data class RegisterEventInterestBody(
    @SerializedName("params") val params: RegisterEventInterestBodyParams?
)
