/*
 * Packs the parameters for removing one attachment from a learner's task, with the action fixed
 * and the attachment id added alongside.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

@Suppress("IMPLICIT_CAST_TO_ANY")
class DeleteEvidenceBody(task_id : String, learner_id:String, attachmentId :String):Serializable{
    internal var params = HashMap<String, Any>()

    init {
        params["learner_id"] = learner_id

        params["action"] = "RemoveAttachment"
        params["attachment_id"] = attachmentId
        params["task_id"] = task_id

    }


}
