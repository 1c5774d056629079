/*
 * Request body for creating a user, built from the caller's profile map and password.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import java.io.Serializable

class RegisterUserBody(profile : HashMap<String,String> ,password : String) : Serializable{
    internal var params = HashMap<String,Any>()
    internal var profile  = HashMap<String,String>()
    internal var password = HashMap<String,String>()
    internal var groups = ArrayList<String>()
    init {
        params["action"] = "create"
        params["verify"] = true
        params["send_welcome"] = true
        this.profile = profile
        // The password is wrapped under "value", so "abc" becomes {"value": "abc"}; groups stays
        // empty.
        this.password["value"] = password

    }
}
