/*
 * Realm-stored holder for a PhoneApp value read from JSON, keyed by primaryKey.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class ItemParams : RealmObject(), RealmModel, Serializable {
    @SerializedName("PhoneApp")
    var phoneApp: String = ""
    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException.
     */
    @PrimaryKey
    lateinit var primaryKey: String
}
