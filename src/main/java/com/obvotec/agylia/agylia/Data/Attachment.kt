/*
 * A Gson model for an attachment, accepting either of two JSON key names for each field.
 */
package com.obvotec.agylia.agylia.Data

import com.google.gson.annotations.SerializedName

class Attachment {
    @SerializedName(value = "name", alternate = ["filename"])
    var filename:String =""

    @SerializedName(value = "launchPath", alternate = ["id"])
    var launchPath:String =""
}
