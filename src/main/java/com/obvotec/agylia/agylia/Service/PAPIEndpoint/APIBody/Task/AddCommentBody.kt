/*
 * Collects the parameters for adding a learner's comment to a task: ids and a fixed action go into
 * params, while the comment text is held in its own field.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

@Suppress("IMPLICIT_CAST_TO_ANY")
class AddCommentBody(task_id : String, learner_id:String, text: String):Serializable{

    internal var params = HashMap<String, Any>()
    internal var comment_text: String

    init {
        params["task_id"] = task_id
        params["action"] = "AddComment"
        params["learner_id"] = learner_id
        this.comment_text = text
    }


}
