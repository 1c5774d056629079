/*
 * Carries the auth call's status and user ID; both are writable only within this module.
 */
package com.obvotec.agylia.agylia.Service.AuthenticatorService

/**
 * Response of auth call
 */
class AuthResponse(status: String, userId: String) {

    var status : String
        internal set

    internal var userId : String

    init {
        this.status = status
        this.userId = userId
    }
}
