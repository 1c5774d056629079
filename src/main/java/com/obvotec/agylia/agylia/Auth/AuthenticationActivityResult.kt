package com.obvotec.agylia.agylia.Auth

import java.io.Serializable

/**
 * Tokens taken from the SSO redirect.
 */
class AuthenticationActivityResult : Serializable {
    var accessToken: String? = null
    var jsonWebToken: String? = null
}
