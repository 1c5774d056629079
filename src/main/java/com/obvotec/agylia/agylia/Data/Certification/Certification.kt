/*
 * Gson-mapped certification record whose id is nullable, so it stays null when the JSON omits it.
 */
package com.obvotec.agylia.agylia.Data.Certification

import com.google.gson.annotations.SerializedName

class Certification {
    @SerializedName("id")
    var id: Int? = null
    @SerializedName("name")
    var name: String = ""
    @SerializedName("description")
    var description: String = ""
    @SerializedName("createdAt")
    var createdAt: String = ""
    @SerializedName("updatedAt")
    var updatedAt: String = ""

    /**
     * certificationId and timestamp have no SerializedName, so Gson matches them by their field
     * names.
     */
    var certificationId: Int = 0
    @SerializedName("ref")
    var ref: String = ""
    var timestamp: String = ""
}
