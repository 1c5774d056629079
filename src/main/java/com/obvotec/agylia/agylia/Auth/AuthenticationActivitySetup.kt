/*
 * Declares an empty class with no members, state or behavior.
 */
package com.obvotec.agylia.agylia.Auth

class AuthenticationActivitySetup
