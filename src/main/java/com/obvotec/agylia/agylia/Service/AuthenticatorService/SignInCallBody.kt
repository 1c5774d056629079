/*
 * Wraps username and platform in a nested object, so Gson emits them under a params key.
 */
package com.obvotec.agylia.agylia.Service.AuthenticatorService

class SignInCallBody(username: String, platform: String) {
    //Request body params
    internal var params : Body

    init {
        this.params = Body(username, platform)
    }

    inner class Body(
            var username : String,
            var platform : String
    )
}
