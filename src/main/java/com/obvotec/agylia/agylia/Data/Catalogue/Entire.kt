/*
 * Stores an item's completion rule, its prerequisite IDs and its position, read from JSON and
 * saved in Realm.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject

open class Entire () : RealmObject(), RealmModel {
    @SerializedName("IsRequiredForCompletion")
    var isRequiredForCompletion = false

    @SerializedName("RequiredPrereqCount")
    var requiredPrereqCount = 0

    @SerializedName("CompletionMode")
    var completionMode = ""

    /**
     * Starts as an empty list, not null, when the JSON has no PrerequisiteIDs.
     */
    @SerializedName("PrerequisiteIDs")
    var prerequisiteIDs = RealmList<String>()

    @SerializedName("Index")
    var index: Int = 0

    @SerializedName("ItemId")
    var itemId: String = ""

    /**
     * parent and token have no SerializedName, so Gson matches them by their field names.
     */
    var parent: String = ""

    var token: String = ""
}
