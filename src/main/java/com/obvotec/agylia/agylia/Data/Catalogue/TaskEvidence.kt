/*
 * Gson model of a task's submitted evidence: the current submission text with its earlier versions
 * in history, plus attachments. A missing submission_text leaves submissionText null, and the
 * lists default to empty.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.obvotec.agylia.agylia.Data.Attachment
import com.google.gson.annotations.SerializedName

class TaskEvidence {
    @SerializedName("submission_text")
    var submissionText: SubmissionText? = null

    class SubmissionText {
        var text: String = ""
        var history: ArrayList<History> = ArrayList()
    }
    class History {
        var text: String = ""
        var timestamp: String = ""
    }
    var attachments: ArrayList<Attachment> = ArrayList()
}
