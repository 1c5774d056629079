/*
 * Gson-mapped certificate record with a numeric id, certification id and score plus string fields.
 * Each field's JSON key matches its name, and missing keys leave the defaults of zero or an empty
 * string.
 */
package com.obvotec.agylia.agylia.Data.Certification

import com.google.gson.annotations.SerializedName

class Certificate {
    @SerializedName("id")
    var id: Int = 0
    @SerializedName("certificationId")
    var certificationId: Int = 0
    @SerializedName("score")
    var score: Int = 0
    @SerializedName("ref")
    var ref : String = ""
    @SerializedName("emailAddress")
    var emailAddress : String = ""
    /**
     * createdAt, updatedAt, timestamp and expiresOn stay as the raw JSON strings, and nothing here
     * parses them.
     */
    @SerializedName("createdAt")
    var createdAt : String = ""
    @SerializedName("updatedAt")
    var updatedAt : String = ""
    @SerializedName("userId")
    var userId : String = ""
    @SerializedName("timestamp")
    var timestamp : String = ""
    @SerializedName("expiresOn")
    var expiresOn : String = ""
}
