/*
 * Realm-storable pair read from JSON, where the "uid" key fills username and "ref" fills ref.
 */
package com.obvotec.agylia.agylia.Data.User

import com.google.gson.annotations.SerializedName

import io.realm.RealmModel
import io.realm.RealmObject

import java.io.Serializable

open class Params : RealmObject(), RealmModel, Serializable {

    @SerializedName("uid")
    var username: String = ""

    @SerializedName("ref")
    var ref: String = ""
}
