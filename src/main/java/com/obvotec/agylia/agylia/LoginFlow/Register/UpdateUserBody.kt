/*
 * Request body for updating an existing user: params carry action "update" and uid set to the
 * given username, and the profile map is kept as given, with values of any type.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import java.io.Serializable

class UpdateUserBody(profile : HashMap<String,Any> ,username : String) : Serializable {
    internal var params = HashMap<String,Any>()
    internal var profile  = HashMap<String,Any>()


    init {
        params["action"] = "update"
        params["uid"] = username
        this.profile = profile
    }
}
