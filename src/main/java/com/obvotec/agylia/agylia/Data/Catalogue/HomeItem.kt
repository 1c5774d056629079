/*
 * Describes one section read from JSON and saved in Realm: a source with its filter, params and
 * sort rules, plus its listed entries.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmObject

import java.io.Serializable

open class HomeItem : RealmObject(), Serializable {
    @SerializedName("title")
    var title = ""
    @SerializedName("source")
    var source = ""
    @SerializedName("filter")
    var filter = ""
    @SerializedName("params")
    var params = ""
    @SerializedName("sort")
    var sort = RealmList<HomeItemSort>()
    @SerializedName("items")
    var defaultItems: RealmList<HomeItemEntry>? = null
        internal set
    /**
     * A transient field, so Gson does not read it and Realm does not store it.
     */
    @Transient
    var items = RealmList<HomeItemEntry>()

    /**
     * String values used for source.
     */
    companion object {
        const val STATIC_SOURCE = "static"
        const val DYNAMIC_SOURCE = "dynamic"
        const val CATALOGUE_SOURCE = "catalogue"
    }
}
