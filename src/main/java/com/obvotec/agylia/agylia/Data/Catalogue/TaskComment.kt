/*
 * Gson model of one comment on a task; the commenter's mail, id and name come from snake_case keys
 * such as commenter_mail.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

class TaskComment {
    var comment: String = ""
    @SerializedName("commenter_mail")
    var mail: String = ""
    @SerializedName("commenter_id")
    var commenterId: String = ""
    @SerializedName("commenter_name")
    var commenterName: String = ""
    var id: String = ""
    var timestamp: String = ""
}
