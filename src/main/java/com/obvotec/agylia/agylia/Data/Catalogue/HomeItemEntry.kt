package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

open class HomeItemEntry : RealmObject() {
    @SerializedName("title")
    var title = ""
    @SerializedName("detail")
    var detail = ""
    @SerializedName("type")
    var type = ""
    @SerializedName("ref")
    var ref = ""
    @SerializedName("image")
    var image = ""
    @SerializedName("action")
    var action = ""
    @SerializedName("ModifiedOn")
    var modified = "2001-01-01T00:00:00.000Z"
    @SerializedName("PriorityOrder")
    var priorityOrder = 0

    val modifiedDate: Date get(){
        // A dot selects the millisecond pattern. The quoted 'Z' is literal, so the zone is set to
        // UTC for the time to be read as UTC.
        val sdf = if (modified.contains("."))SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        // Throws ParseException if the text fits neither pattern.
        val d = sdf.parse(modified)
        // Prints the day in the device's zone, e.g. "01-01-2001" for the default value in UTC.
        val day = SimpleDateFormat("dd-MM-yyyy").format(d)
        println(day)
        return d
    }

    @SerializedName("CreatedOn")
    var created = "2001-01-01T00:00:00.000Z"


    /**
     * Same parsing rules as modifiedDate.
     */
    val createdDate: Date get(){
        val sdf = if (created.contains("."))SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") else SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val d = sdf.parse(created)
        val day = SimpleDateFormat("dd-MM-yyyy").format(d)
        println(day)
        return d
    }

}
