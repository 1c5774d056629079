/*
 * Holds a catalogue category as read by Gson: SerializedName maps the capitalised JSON keys onto
 * fields, and unannotated fields match by their own names. clone makes a shallow copy.
 */
package com.obvotec.agylia.agylia.reachcore.DataObjects

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Date
import java.util.UUID

class CategoryItem : Serializable, Cloneable {
    @SerializedName("Id")
    lateinit var id: UUID

    @SerializedName("Name")
    lateinit var name: String

    @SerializedName("ThumbnailUrl")
    internal lateinit var ThumbnailUrl: String

    @SerializedName("Description")
    lateinit var description: String

    /**
     * This is a separate field from ThumbnailUrl; having no annotation, it is filled only from a
     * "thumbnailUrl" key.
     */
    lateinit var thumbnailUrl: String
    lateinit var modifiedOn: Date

    lateinit var createdOn: Date

    var totalItems: Int = 0

    var index: Int = 0

    var showContentInCatalogue: Boolean? = null

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }
}
