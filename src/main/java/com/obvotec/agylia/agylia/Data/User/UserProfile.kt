/*
 * Holds a user's profile as Realm-persisted `params` plus a Gson-filled key/value `profile` map
 * that Realm does not store. Every read-only property is computed from one of these two sources on
 * each access. `checkUserIsValid` tests the map against a list of required fields.
 */
package com.obvotec.agylia.agylia.Data.User

import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.Ignore

import java.io.Serializable

open class UserProfile(): RealmObject(), Serializable {

    /**
     * This is `lateinit`, so it must be assigned before `ref` is read, or Kotlin throws
     * `UninitializedPropertyAccessException`.
     */
    @SerializedName("params")
    lateinit var params: Params
    @SerializedName("profile")
    @Ignore
    var profile = LinkedHashMap<String,Any>()

    val ref: String get() {
      return params.ref
    }

     /**
      * A missing key gives the string "null", because `toString()` on a null `Any?` returns
      * "null".
      */
     val username: String get() {
        return profile["username"].toString()
     }

    /**
     * With forename "Ada" and no surname key, this returns "Ada null".
     */
    public val name: String get() {
        return  profile["forename"].toString() + " " + profile["surname"].toString()
    }

     val email: String get() {
         return profile["mail"].toString()
    }

     val forename: String get() {
       return profile["forename"].toString()
    }

     val surname: String get() {
        return profile["surname"].toString()
     }

     /**
      * Each field's `name` is the map key. An empty list, or one with no mandatory fields, returns
      * true.
      */
     fun checkUserIsValid(fields:ArrayList<ProfileField>):Boolean{

        for (i in fields){
            if (i.isMandatory){
                // A missing key, a null value and an empty value each fail a mandatory field.
                if (profile.get(i.name)?.toString().isNullOrEmpty()){
                    return false
                }
            }
        }
        return  true
    }

    fun setUsername(username: String) {

    }

    fun setName(name: String) {
    }

    fun setEmail(email: String) {

    }

    fun setForename(forename: String) {

    }

    fun setSurname(surname: String) {

    }

    fun setRef(ref: String) {
    }
}
