/*
 * Realm-stored, Gson-mapped connection settings made of an endpoint, an auth token and an agent
 * string, all empty by default.
 */
package com.obvotec.agylia.agylia.Data

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.RealmClass

@RealmClass
open class LrsConfig : RealmObject() {
    @SerializedName("endpoint")
    var endPoint: String = ""

    @SerializedName("authToken")
    var authToken: String = ""

    @SerializedName("agent")
    var agent :String = ""

    init
    {
        endPoint=""
        authToken=""
        agent = ""
    }

    companion object {
        /**
         * Only the agent is filled in, with a fixed JSON Agent object holding a name and an
         * account; the endpoint and token stay empty.
         */
        fun GetDefault(): LrsConfig {
            var config:LrsConfig = LrsConfig()
            config.agent = "{\"name\":\"exampleco\",\"objectType\":\"Agent\",\"account\":{\"homePage\":\"https://www.exampleco.example\",\"name\":\"0,exampleco\"}}"
            return config
        }
    }
}
