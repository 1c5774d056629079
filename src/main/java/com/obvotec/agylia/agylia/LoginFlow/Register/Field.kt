/*
 * A Serializable holder for profile fields, which Gson reads from the JSON key "Fields".
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import com.google.gson.annotations.SerializedName

import java.io.Serializable

open class Field: Serializable {
    @SerializedName("Fields")
    var fields: ArrayList<ProfileField> = ArrayList()
}
