/*
 * Gson model of one task attachment; the JSON key content_type fills contentType.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

class TaskAttachment {
    var id: String = ""
    var name: String = ""
    @SerializedName("content_type")
    var contentType: String = ""
    var timestamp: String = ""
}
