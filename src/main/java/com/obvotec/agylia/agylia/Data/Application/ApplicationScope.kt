/*
 * A persisted description of one environment the app can connect to, stored by Realm and mapped
 * from JSON by Gson. It holds a host, an API key, guest credentials, SSO connection and tenant
 * settings, analytics and registration values, and an outro time. Every field defaults to an empty
 * string except the tenant and the outro time. The tenant string can carry a client id after a
 * "!", and getSsoTenantName and getSsoClient split it apart. getSsoClient therefore derives its
 * result from the tenant rather than from the stored ssoClient field.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject

import java.io.Serializable

open class ApplicationScope : RealmObject(), Serializable
{
    @SerializedName("env")
    private var env: String =""

    @SerializedName("name")
    private var name: String =""

    @SerializedName("host")
    private var host: String =""

    @SerializedName("guest-userid")
    private var username: String =""

    @SerializedName("guest-password")
    private var password: String =""

    @SerializedName("api-key")
    private var apiKey: String =""

    @SerializedName("sso-connection")
    private var ssoConnection: String =""

    // Has no SerializedName, so Gson reads it under its field name "ssoClient".
    private var ssoClient: String =""

    @SerializedName("sso-tenant")
    private var ssoTenant: String =""

    @SerializedName("analytics")
    private var analytics: String = ""

    @SerializedName("registration")
    private var registration: String = ""

    @SerializedName("outro")
    private var outroTime: String = ""

    init
    {
        env=""
        name=""
        host=""
        username=""
        password=""
        apiKey=""
        ssoConnection=""
        ssoClient=""
        // This default has no "!", so getSsoClient returns the fixed fallback and getSsoTenantName
        // returns the whole string.
        ssoTenant="cm-group"
        analytics = ""
        registration = ""
        // The time is held as a string, so callers must parse it before doing arithmetic.
        outroTime = "0"
    }

    fun getEnv(): String
    {
        return env
    }
    fun setEnv(env:String)
    {
        this.env=env
    }

    fun getName(): String
    {
        return name
    }
    fun setName(name:String)
    {
        this.name=name
    }

    fun getHost(): String
    {
        return host
    }
    fun setHost(host:String)
    {
        this.host=host
    }

    fun getUsername(): String
    {
        return username
    }
    fun setUsername(username:String)
    {
        this.username=username
    }

    fun getPassword(): String
    {
        return password
    }
    fun setPassword(password:String)
    {
        this.password=password
    }

    fun getApiKey(): String
    {
        return apiKey
    }
    fun setApiKey(apiKey:String)
    {
        this.apiKey=apiKey
    }

    fun getSsoConnection(): String
    {
        return ssoConnection
    }
    fun setSsoConnection(ssoConnection:String)
    {
        this.ssoConnection=ssoConnection
    }

    fun setSsoClient(ssoClient:String)
    {
        this.ssoClient=ssoClient
    }
    // A tenant of the form "tenant!client" carries its own client id
    fun getSsoClient(): String
    {
        // For "tenant!client" this returns "client"; with more than one "!", as in "a!b!c", it
        // returns only the second piece, "b".
        if(ssoTenant.contains("!")) {
            return ssoTenant.split("!")[1]
        }
        return "YOUR_SSO_CLIENT_ID"
    }

    fun getSsoTenant(): String
    {
        return ssoTenant
    }
    fun setSsoTenant(ssoTenant:String)
    {
        this.ssoTenant=ssoTenant
    }

    fun getAnalytics(): String
    {
        return analytics
    }
    fun setAnalytics(analytics:String)
    {
        this.analytics=analytics
    }

    fun getRegistration(): String
    {
        return registration
    }
    fun setRegistration(registration:String)
    {
        this.registration=registration
    }

    fun getOutroTime(): String
    {
        return outroTime
    }
    fun  setOutroTime(outroTime:String)
    {
        this.outroTime=outroTime
    }

    // Returns the part before the first "!", or the whole tenant when there is none; for
    // "tenant!client" it returns "tenant".
    fun getSsoTenantName(): String {
        return ssoTenant.split("!")[0]
    }
    // Joins host and API key with a colon; host "h" and key "k" give "h:k".
    fun getCredentials(): String{
        return host+":"+apiKey
    }
}
