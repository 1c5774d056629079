/*
 * Holds the uid and ref parameters; unlike the other bodies here it is not Serializable.
 */
package com.obvotec.agylia.agylia.Service.PAPIEndpoint.APIBody.Task

import java.util.HashMap

class EnrolTaskBody(user: String, ref: String) {

    internal var params = HashMap<String, Any>()
    init {
        params["uid"] = user
        params["ref"] = ref
    }

}
