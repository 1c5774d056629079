/*
 * Holds one catalogue category that Gson reads from JSON by the names in SerializedName and Realm
 * stores. Objects are keyed by primaryKey, which is kept apart from the JSON Id.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

@RealmClass
open class Category : RealmObject(), RealmModel{
    @SerializedName("Id")
    var id: String? = null
    @PrimaryKey
    private var primaryKey: String? = null
        /**
         * Outside code can only set the private Realm key through this method. Realm needs the key
         * to be unique among Category objects.
         */
        fun setPrimaryKey(primaryKey: String) {
            this.primaryKey = primaryKey
        }

    @SerializedName("Name")
    var name: String? = null

    @SerializedName("Description")
    var description: String? = null

    @SerializedName("Index")
    var index: String? = null

    /**
     * Stays false when the JSON leaves the key out, because the class has a no-argument
     * constructor.
     */
    @SerializedName("ShowContentInCatalogue")
    var showInCatalogue: Boolean = false

    @SerializedName("ThumbnailUrl")
    private var ThumbnailUrl: String? =null

    @SerializedName("CreatedOn")
    private var createdDate : String? =null

    @SerializedName("ModifiedOn")
    private var modifiedDate : String? = null
}
