package com.obvotec.agylia.agylia.Service.AuthenticatorService

/**
 * Request body to send to the auth service
 */
class AuthCallBody(userName : String, password : String) {

    //Request body params
    var params : Body

    /**
     * Gson serializes the wrapper field, so the JSON is nested:
     * {"params":{"username":...,"password":...}}.
     */
    init {
        this.params = Body(userName, password)
    }

    inner class Body(var username : String, var password : String){
    }
}
