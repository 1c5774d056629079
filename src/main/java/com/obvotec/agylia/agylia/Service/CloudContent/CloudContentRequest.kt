package com.obvotec.agylia.agylia.Service.CloudContent

import com.google.gson.annotations.SerializedName

/**
 * Used in cloud content requests
 */
class CloudContentRequest{

    /**
     * The hyphenated key is not a valid Kotlin name, so the JSON key is mapped explicitly.
     */
    @SerializedName("ip-address")
    var ipAddress: String = "";

    /**
     * Launch endpoint representing the key of the user's pdcast
     */
    @SerializedName("launch")
     var launch: String = ""

    @SerializedName("scope")
    var scope: String = "";

    /**
     * The ID of the item we wish to download
     */
    @SerializedName("ref")
    var ref: String = ""

    constructor(ipAddress: String, launch: String, scope: String, ref: String){
        this.ipAddress = ipAddress;
        this.launch = launch;
        this.scope = scope;
        this.ref = ref;
    }

    /**
     * ipAddress and scope stay "" here and are still serialized as empty strings.
     */
    constructor(launch: String, ref: String) {
        this.launch = launch
        this.ref = ref
    }



}
