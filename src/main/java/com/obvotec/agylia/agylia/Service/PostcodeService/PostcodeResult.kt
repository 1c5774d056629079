/*
 * Gson model for a single postcode lookup response.
 */
package com.obvotec.agylia.agylia.Service.PostcodeService

import com.google.gson.annotations.SerializedName

class PostcodeResult {

    var status:Int = 0
    /**
     * Maps the JSON key result onto this differently named property.
     */
    @SerializedName("result")
    var results: PostcodeData = PostcodeData()

}
