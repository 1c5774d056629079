package com.obvotec.agylia.agylia.Service.PAPIEndpoint

import com.google.gson.annotations.SerializedName

/**
 * Reply of status/{id}: status 1 is pending, 2 is success; message explains any other status.
 */
class GetStatusResponse {
    @SerializedName("status")
    var status: Int = 0
    @SerializedName("message")
    var message: String = ""
}
