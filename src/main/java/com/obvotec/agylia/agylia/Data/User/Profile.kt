/*
 * Realm-storable user profile filled by Gson. The JSON keys "name", "mail", "forename" and
 * "surname" fill name, email, forename and surname. The other fields are matched by their own
 * names. createMapOfValues exposes only those other fields as string pairs.
 */
package com.obvotec.agylia.agylia.Data.User

import com.google.gson.annotations.SerializedName

import io.realm.RealmModel
import io.realm.RealmObject

import java.io.Serializable

open class Profile : RealmObject(), RealmModel, Serializable {

    @SerializedName("name")
    var name: String = ""

    @SerializedName("mail")
    var email: String = ""

    @SerializedName("forename")
    var forename: String = ""

    @SerializedName("surname")
    var surname: String = ""

    var approver: String = ""
    var deactivated: String = ""
    var employer: String = ""
    var employmentType: String = ""
    var grade: String = ""
    var lineManager: String = ""
    var modifiedDate: String = ""
    var post: String = ""
    var preferredPortal: String = ""
    var timezone: String = ""
    var username: String = ""

    /**
     * Builds an insertion-ordered map of the eleven unannotated fields, keyed by field name in the
     * order shown, leaving out name, email, forename and surname. Every key is always present, so
     * an unset field appears as an empty string.
     */
    fun createMapOfValues(): LinkedHashMap<String, String> {
        var map = LinkedHashMap<String, String>()
        map["approver"] = this.approver
        map["deactivated"] = this.deactivated
        map["employer"] = this.employer
        map["employmentType"] = this.employmentType
        map["grade"] = this.grade
        map["lineManager"] = this.lineManager
        map["modifiedDate"] = this.modifiedDate
        map["post"] = this.post
        map["preferredPortal"] = this.preferredPortal
        map["timezone"] = this.timezone
        map["username"] = this.username
        return map
    }
}
