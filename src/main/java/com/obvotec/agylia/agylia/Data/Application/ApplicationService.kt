/*
 * Holds one service record read from JSON through Gson's SerializedName keys and stored as a Realm
 * object. Every value, including the port and the two index numbers, is kept as text, so callers
 * must convert those before comparing or doing arithmetic.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.google.gson.annotations.SerializedName
import io.realm.RealmObject
import java.io.Serializable

open class ApplicationService : RealmObject(), Serializable {

    @SerializedName("ID")             var id: String
    @SerializedName("Node")           var node: String
    @SerializedName("Address")        var address: String
    @SerializedName("Datacenter")     var datacenter: String
    @SerializedName("ServiceKind")    var serviceKind: String
    @SerializedName("ServiceID")      var serviceID: String
    @SerializedName("ServiceName")    var serviceName: String
    @SerializedName("ServiceAddress") var serviceAddress: String
    @SerializedName("ServicePort")    var servicePort: String
    @SerializedName("ServiceEnableTagOverride") var serviceEnableTagOverride: String
    @SerializedName("CreateIndex")    var createIndex: String
    @SerializedName("ModifyIndex")    var modifyIndex: String

    /**
     * Every field starts as an empty string, so a record built with no arguments has no null
     * fields, and any JSON key that is absent leaves its field empty rather than null.
     */
    init {
        id          = ""
        node        = ""
        address     = ""
        datacenter  = ""
        serviceKind = ""
        serviceID   = ""
        serviceName = ""
        serviceAddress = ""
        servicePort    = ""
        serviceEnableTagOverride = ""
        createIndex     = ""
        modifyIndex     = ""
    }
}
