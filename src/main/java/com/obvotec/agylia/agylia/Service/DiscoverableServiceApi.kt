/*
 * Declares the registry's catalog lookup as a Retrofit call that returns every entry registered
 * under a service name. Gson fills ServiceResponse by the JSON keys named in SerializedName.
 */
package com.obvotec.agylia.agylia.Service

import com.google.gson.annotations.SerializedName

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path

interface DiscoverableServiceApi {

    @GET("/v1/catalog/service/{name}")
    fun findService(@Path("name") name: String): Call<ArrayList<ServiceResponse>>

    /**
     * The defaults stay in place for keys missing from the reply, so tags is never null and is
     * empty when no tags are given.
     */
    class ServiceResponse() {
        @SerializedName("ServiceID")
        internal var serviceID: String = ""

        @SerializedName("ServiceName")
        internal var serviceName: String = ""

        @SerializedName("ServicePort")
        internal var servicePort: String = ""

        @SerializedName("ServiceAddress")
        var serviceAddress: String = ""

        @SerializedName("ServiceTags")
        internal var tags: ArrayList<String> = ArrayList<String>()
    }

}
