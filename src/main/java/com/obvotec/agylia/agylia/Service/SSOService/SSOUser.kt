/*
 * Holds the profile fields that Gson fills from the user info response. Missing keys keep their
 * defaults: empty strings, nulls or false.
 */
package com.obvotec.agylia.agylia.Service.SSOService

import java.util.ArrayList

@Suppress("PropertyName")
class SSOUser{
    var upn: String? = null
    var isEmail_verified: Boolean = false
    var clientID: String? = null
    var updated_at: String? = null
    var user_id: String? = null
    var identities: ArrayList<Any> = arrayListOf<Any>()
    var created_at: String? = null
    var sub: String? = null
    var given_name: String = ""
    var family_name: String = ""
    var nickname: String = ""
    var preferred_username: String = ""
    var name: String = ""
    var picture: String = ""
    var birthdate: String = ""
    var email: String = ""
    /**
     * Gson matches JSON keys to field names exactly, so this field and upn are filled from
     * differently cased keys.
     */
    private var UPN: String? = null
    private var sAMAccountName: String? = null

    fun getUPN(): String? = UPN

    fun setUPN(UPN: String) {
        this.UPN = UPN
    }

    fun getsAMAccountName(): String? = sAMAccountName

    fun setsAMAccountName(sAMAccountName: String) {
        this.sAMAccountName = sAMAccountName
    }

}
