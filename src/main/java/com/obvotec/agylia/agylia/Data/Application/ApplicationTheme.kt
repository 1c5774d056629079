/*
 * Stores an app theme: one colour string and three font names, mapped from hyphenated JSON keys
 * and persisted with Realm.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.obvotec.agylia.agylia.Util.ColorParsing
import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.Serializable

open class ApplicationTheme: RealmObject, Serializable {

    /**
     * Unlike the fonts, this can be null; call hasPrimaryColor before reading primaryColorr,
     * because its non-null assertion throws when no colour is set.
     */
    @SerializedName("primary-colour") var primaryColor: String? = null
    @SerializedName("font-normal")    var fontNormal: String
    @SerializedName("font-bold")      var fontBold: String
    @SerializedName("primary-italic") var fontItalic: String

    constructor(primaryColor: String, fontNormal: String, fontBold: String, fontItalic: String) {
        this.fontNormal = ""
        this.fontBold = ""
        this.fontItalic = ""

        this.primaryColor = primaryColor
        this.fontNormal = fontNormal
        this.fontBold = fontBold
        this.fontItalic = fontItalic
    }

    /**
     * The no-argument form leaves every font empty and the colour null.
     */
    constructor() {
        this.fontNormal = ""
        this.fontBold = ""
        this.fontItalic = ""
    }


    fun hasPrimaryColor(): Boolean = primaryColor !== null

    /**
     * Runs ColorParsing.ParseRGBA on the stored text on every read; the Int result is not cached.
     */
    val primaryColorr: Int
        get(){return ColorParsing.ParseRGBA(primaryColor!!)}

    fun setPrimaryColorr(primaryColor: String) {
        this.primaryColor = primaryColor
    }
}
