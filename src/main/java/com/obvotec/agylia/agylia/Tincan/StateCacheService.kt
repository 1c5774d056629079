/*
 * Keeps activity state documents in a local Realm store while a user is signed in, and keeps them
 * in step with a remote service through ExperienceService. Single reads and writes each open a
 * short-lived Realm instance and return detached objects. SyncState first uploads the whole cache
 * as one JSON document grouped by activity ID. Only when that upload succeeds does it download the
 * remote states and replace the entire local cache with them. The syncing flag and the realm field
 * are shared across the asynchronous callbacks, and the completion and failure handlers reset
 * both.
 */
package com.obvotec.agylia.agylia.Tincan

import android.util.Log

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Tincan.CachedState
import com.obvotec.agylia.agylia.Service.ExperienceService.ExperienceService
import com.google.gson.JsonObject

import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.ArrayList
import java.util.Date

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class StateCacheService(private val application: AgyliaApplication) {
    /**
     * The !! makes construction throw when the application's Realm database has no configuration.
     */
    private val realmConfiguration: RealmConfiguration = application.realmDB.realmConfig!!

    /**
     * Set only while a sync runs, so buildStateDocument can read from it; null at other times.
     */
    internal var realm: Realm? = null

    /**
     * True from the start of the upload until the download finishes or any step fails.
     */
    internal var syncing: Boolean = false

    private var stateCacheServiceCallback: StateCacheServiceCallback? = null

    interface StateCacheServiceCallback {
        fun stateCacheComplete()
    }


    /**
     * Returns null when the user is signed out or no entry matches the key built from the
     * activity, state and registration IDs.
     */
    fun GetCachedState(activityId: String, stateId: String, registration: String): CachedState? {
        if (!application.userProfileService!!.isSignedIn()) {
            return null
        }

        val returnValue: CachedState?

        Realm.getInstance(realmConfiguration).use { realm ->
            val state = realm.where(CachedState::class.java)
                    .equalTo("key", CachedState.generateKey(activityId, stateId, registration))
                    .findFirst()

            // copy this bad-boy out of realm
            returnValue = if (state != null) {
                // The managed object is invalid once use closes the Realm, so body and MIME type
                // are copied into a detached object. Its ID fields and updatedOn stay unset.
                val newState = CachedState()
                newState.stateBody = state.stateBody
                newState.stateMimeType = state.stateMimeType
                newState
            } else null
        }

        Log.i(TAG, "GetCachedState: Getting state for "
                + activityId
                + " with id " + stateId
                + " value: "
                + when {
                    returnValue == null -> " not found"
                    else -> returnValue.stateBody
                }
        )

        return returnValue
    }

    /**
     * Does nothing when signed out; otherwise stamps the entry with the current time and writes
     * it.
     */
    fun SetCachedState(activityId: String, stateId: String, registration: String,
                       mimeType: String,
                       stateValue: String) {

        if (!application.userProfileService!!.isSignedIn()) {
            return
        }

        Log.i(TAG, "SetCachedState: Caching state for "
                + activityId
                + " with ID " + stateId
                + " for registration " + registration)

        val state = CachedState()
        state.stateId = stateId
        state.activityId = activityId
        state.registration = registration
        state.updateKey() // we need to persist this field so we can index on it
        state.stateMimeType = mimeType
        state.stateBody = stateValue
        state.updatedOn = Date()
        // insertOrUpdate copies the data into Realm, so `state` itself stays unmanaged after the
        // transaction.
        Realm.getInstance(realmConfiguration).use { realm ->
            realm.executeTransaction { t -> t.insertOrUpdate(state) }
        }
    }

    fun SyncState(stateCacheServiceCallback: () -> Unit) {

        // don't sync more than one at a time
        if (this.syncing || !application.userProfileService!!.isSignedIn()) {
            // Returns at once through the callback, so a caller never waits on a sync it did not
            // start.
            stateCacheServiceCallback()
            return
        }

        // The check above is made without the lock, so it is repeated here and only one caller can
        // set the flag.
        synchronized(this) {
            if (this.syncing) {
                return
            }
            this.syncing = true
        }

        Log.i(TAG, "SyncState: Starting state sync")
        // This is kept in a field because buildStateDocument reads from it. It is closed after the
        // download writes the new cache, or when a step of the sync fails.
        this.realm = Realm.getInstance(realmConfiguration)

        // first, send any local state to the LRS
        val user = application.userProfileService!!.userFromRealm
        // Throws if no user is stored in Realm.
        val service = ExperienceService(user!!.lrsConfig)

        val stateDocument = buildStateDocument()

        // On a failed upload the local cache is left untouched and the download is skipped.
        service.SetStates(stateDocument, object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                if (!response.isSuccessful) {
                    Log.e(TAG, "onResponse: Error setting state")
                    syncing = false
                    realm?.close()
                    realm = null
                    stateCacheServiceCallback()
                    return
                }
                Log.i(TAG, "onResponse: uploaded local states")

                // now, lets clear out the cache and re-download
                service.GetStates(object : Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>,
                                            response: Response<JsonObject>) {
                        // A missing body counts as a failure, so the existing cache is kept.
                        if (!response.isSuccessful || response.body() == null) {
                            Log.e(TAG, "onResponse: Error getting state")
                            syncing = false
                            realm?.close()
                            realm = null
                            stateCacheServiceCallback()
                            return
                        }
                        Log.i(TAG, "onResponse: " + response.body()!!.toString())
                        //clear cache and re-write
                        val cachedStateList = ArrayList<CachedState>()
                        // Expects the shape that buildStateDocument sends. For example,
                        // {"a1":{"s1":{"document":"x","documentType":"text/plain"}}} yields one
                        // entry with activity a1, state s1 and body "x".
                        for ((activityId, activityStates) in response.body()!!.entrySet()) {
                            for ((stateId, value) in activityStates.asJsonObject.entrySet()) {
                                val stateObj = value.asJsonObject
                                val document = stateObj.get("document")

                                val newCachedState = CachedState()
                                newCachedState.activityId = activityId
                                newCachedState.stateId = stateId
                                // An absent or JSON-null document is stored as a null body. A
                                // missing documentType makes get return null, and asString then
                                // throws.
                                newCachedState.stateBody = if (document != null && !document.isJsonNull) document.asString else null
                                newCachedState.stateMimeType = stateObj.get("documentType").asString
                                newCachedState.updatedOn = Date()
                                newCachedState.updateKey() // needed for querying
                                cachedStateList.add(newCachedState)
                            }
                        }

                        // Runs on its own Realm instance, separate from the sync's realm field.
                        replaceCache(cachedStateList)
                        Log.i(TAG, "onResponse: state sync complete")
                        syncing = false

                        realm?.close()
                        realm = null

                        stateCacheServiceCallback()
                    }

                    // On a network failure the states have already been uploaded, but the local
                    // cache is left unchanged.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        syncing = false
                        realm?.close()
                        realm = null
                        stateCacheServiceCallback()
                    }
                })
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                syncing = false
                realm?.close()
                realm = null
                stateCacheServiceCallback()
            }
        })

    }

    /**
     * Needs the realm field to be open, so it is only valid during SyncState. It reads every
     * cached state and nests it under its activity ID.
     */
    private fun buildStateDocument(): JsonObject {
        val rootObject = JsonObject()
        // Sorting groups entries by activity. For example, states s1 and s2 of a1 become
        // {"a1":{"s1":{...},"s2":{...}}}.
        val cachedStates = realm!!.where(CachedState::class.java).findAll().sort("activityId")

        for (state in cachedStates) {
            var activityNode: JsonObject?

            // organize by activity ID
            activityNode = if (!rootObject.has(state.activityId)) {
                val newObj = JsonObject()
                rootObject.add(state.activityId, newObj)
                newObj
            } else {
                rootObject.getAsJsonObject(state.activityId)
            }

            val stateObject = JsonObject()
            stateObject.addProperty("document", state.stateBody)
            stateObject.addProperty("documentType", state.stateMimeType)
            // Uses Date's default toString format; a null updatedOn throws.
            stateObject.addProperty("timestamp", state.updatedOn!!.toString())

            // JsonObject.add replaces an existing member. If two entries share an activity and
            // state ID but differ in registration, only the later one is sent.
            activityNode!!.add(state.stateId, stateObject)

        }

        Log.i(TAG, "SyncState: Generated state document: $rootObject")

        return rootObject
    }

    /**
     * The delete and the insert run in one transaction, so a failure keeps the old cache. An empty
     * list leaves the cache empty.
     */
    internal fun replaceCache(cachedStates: List<CachedState>) {
        Realm.getInstance(realmConfiguration).use { realm ->
            val states = realm.where(CachedState::class.java).findAll()
            realm.executeTransaction { t ->
                states.deleteAllFromRealm()
                t.copyToRealm(cachedStates)
            }
        }
    }

    companion object {

        internal var TAG = "StateCacheService"
    }
}
