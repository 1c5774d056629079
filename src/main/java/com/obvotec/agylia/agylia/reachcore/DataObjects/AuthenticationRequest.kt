/*
 * Serializable holder for a single mutable password string.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import java.io.Serializable

class AuthenticationRequest(var password: String) : Serializable
