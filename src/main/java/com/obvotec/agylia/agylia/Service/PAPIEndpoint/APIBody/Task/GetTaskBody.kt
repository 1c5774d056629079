/*
 * Holds only the task and learner ids for fetching a task; it adds no action key.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.io.Serializable
import java.util.HashMap

@Suppress("IMPLICIT_CAST_TO_ANY")
class GetTaskBody(task_id : String, learner_id:String):Serializable{

    internal var params = HashMap<String, Any>()

    init {
        params["task_id"] = task_id
        params["learner_id"] = learner_id
    }


}
