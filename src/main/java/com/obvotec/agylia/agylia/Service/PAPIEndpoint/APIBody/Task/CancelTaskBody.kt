/*
 * Builds the task, learner and action parameters for a task request whose action string the caller
 * chooses.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

@Suppress("IMPLICIT_CAST_TO_ANY")
class CancelTaskBody(task_id : String, learner_id:String, text: String, action:String):Serializable{

    internal var params = HashMap<String, Any>()

    init {
        params["task_id"] = task_id
        params["action"] = action
        params["learner_id"] = learner_id
    }


}
