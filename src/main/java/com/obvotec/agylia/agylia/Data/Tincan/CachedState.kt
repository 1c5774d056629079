/*
 * Realm record that caches a state body and its MIME type under a key built from activity, state
 * and registration ids. The key is lateinit, so reading it before updateKey runs throws. updateKey
 * must also run before the object is first managed, because Realm fixes primary keys after that.
 */
package com.obvotec.agylia.agylia.Data.Tincan

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable
import java.util.Date

open class CachedState: RealmObject(), Serializable {

    @PrimaryKey
    lateinit var key: String
    var activityId: String = ""
    var stateId: String = ""
    var registration: String = ""
    var stateBody: String? = null
    var stateMimeType: String? = null
    var updatedOn: Date? = null

    // The primary key cannot be changed once the object is managed by Realm
    fun updateKey() {
        if(!this.isManaged) {
            this.key = generateKey(activityId, stateId, registration)
        }
    }

    companion object {
        /**
         * For example, ids "a1", "s1" and "r1" give the key "a1|s1|r1".
         */
        fun generateKey(activityId: String, stateId: String, registration: String): String {
            return "$activityId|$stateId|$registration"
        }
    }
}
