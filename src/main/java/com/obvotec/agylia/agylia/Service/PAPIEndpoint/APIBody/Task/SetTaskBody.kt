/*
 * Gathers the parameters for a caller-chosen task action, with the submission text held in its own
 * field rather than in the params map.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

@Suppress("IMPLICIT_CAST_TO_ANY")
class SetTaskBody(task_id : String, learner_id:String, text: String, action:String):Serializable{

    internal var params = HashMap<String, Any>()
    internal var submission_text: String


    init {
        params["task_id"] = task_id
        params["action"] = action
        params["learner_id"] = learner_id
        this.submission_text = text
    }


}
