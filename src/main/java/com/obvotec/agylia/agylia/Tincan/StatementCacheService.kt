/*
 * Stores xAPI statement JSON in a Realm-backed cache and later uploads it in batches of at most 20
 * through an ExperienceService. Caching is posted to the main looper. An array body is split into
 * its object elements, each element is stored as a CachedStatement, and a recognised verb on a
 * matching CatalogueItem moves that item's completion state. SyncCachedContent opens its own
 * Realm, then queueBatch and sendStatementsBatch loop through the network callback: each accepted
 * batch is deleted and the next is queued, until no statements remain or a batch fails. The
 * syncing flag, the sync realm and the stored callback are shared across that loop and are reset
 * together when it ends.
 */
package com.obvotec.agylia.agylia.Tincan

import android.os.Handler
import android.os.Looper
import android.util.Log

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.Service.ExperienceService.ExperienceService
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

import io.realm.Realm

import java.util.Date
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Holds at most one sync at a time; the application supplies the Realm configuration, the sign-in
 * state and the user's LRS settings.
 */
class StatementCacheService(private val application: AgyliaApplication) {

    /**
     * Read once at construction and used to open a fresh sync realm each time SyncCachedContent
     * starts a sync.
     */
    private val realmConfiguration = application.realmDB.realmConfig
    /**
     * Non-null from SyncCachedContent until queueBatch or a failed batch closes it;
     * sendStatementsBatch treats null as nothing left to send.
     */
    private var realm : Realm? = null

    /**
     * True while a sync loop runs; a SyncCachedContent call during that time returns at once and
     * invokes its callback.
     */
    private var syncing = false
    /**
     * Callback for the running sync, invoked once when the loop finishes and then cleared.
     */
    private var statementCacheServiceCallback : (()->Unit)? = null

    /**
     * Posting to the main looper means this returns before anything is cached, and if it is called
     * on the main thread the work runs after the current message; a body from a signed-out user is
     * dropped.
     */
    fun CacheStatementsJson(statementBody: String) {
        Handler(Looper.getMainLooper()).post(Runnable {
            Log.d("UI thread", "I am the UI thread");
            if(!application.userProfileService.isSignedIn()) {
                // do nothing
            } else if (statementBody != null) {
                Log.i(TAG, "CacheStatementsJson: " + statementBody)
                // For a body like "[{...},{...},1]", two statements are cached and the non-object
                // element is skipped, while a malformed array caches none; a body not starting
                // with '[' is passed on whole, even if it is malformed.
                if (statementBody.startsWith('[')) {
                    val parser = JsonParser()
                    val jsonArray = try {
                        parser.parse(statementBody).asJsonArray
                    } catch (ex: JsonSyntaxException) {
                        Log.e(TAG, "CacheStatementsJson: unable to parse statements", ex)
                        return@Runnable
                    }
                    for (element in jsonArray) {
                        if(element.isJsonObject)
                            CacheStatement(element.toString())
                    }
                } else
                    CacheStatement(statementBody)
            } else {
                Log.e(TAG, "CacheStatementsJson: Attempt to cache null statement")
                throw IllegalArgumentException("Attempt to cache null statement")
            }
        })
    }

    /**
     * The cache write comes first, so any text from a signed-in user is kept for sync even when
     * the completion update below gives up; this runs on the caller's thread against the
     * application's realm.
     */
    fun CacheStatement(statementBody: String) {
        if(!application.userProfileService.isSignedIn()) {
            return
        }

        // Create statement object in realm
        val realm = application.realmDB.realm
        realm.executeTransaction { transactionRealm ->
            val statement = transactionRealm.createObject(CachedStatement::class.java)
            statement.statementBody = statementBody
            statement.cachedOn = Date()
        }

        // Update local completion
        val parser = JsonParser()
        // The body must parse to a JSON object; the raw text has already been stored above before
        // this parse runs, and a body that is no object moves no completion.
        val rootObject = try {
            parser.parse(statementBody).asJsonObject
        } catch (ex: JsonSyntaxException) {
            Log.e(TAG, "CacheStatement: unable to parse statement", ex)
            return
        } catch (ex: IllegalStateException) {
            Log.e(TAG, "CacheStatement: unable to parse statement", ex)
            return
        }

        var activityId: String? = null
        var verbId: String? = null

        // The activity id comes from object.id and the verb id from verb.id; if either is missing
        // its variable stays null and no completion changes.
        val objectEntry = if (rootObject.has("object")) rootObject.getAsJsonObject("object") else null
        if(objectEntry != null && objectEntry.has("id")) {
            activityId = objectEntry["id"].asString
        }

        val verbEntry = if (rootObject.has("verb")) rootObject.getAsJsonObject("verb") else null
        if(verbEntry != null && verbEntry.has("id")) {
           verbId = verbEntry["id"].asString
        }

        if(activityId != null) {
            // Statements whose activity id matches no CatalogueItem are still cached but change
            // nothing locally.
            val catalogueItem = realm.where(CatalogueItem::class.java).equalTo("activityId", activityId)
                .findFirst()

            if (catalogueItem != null && verbId != null) {

                // Apply external statement based on verb.
                var forcedCompletion: String? = null

                // "attempted" only moves an item out of NotAttempted, while "initialized" and
                // "experienced" set Attempted whatever the current state but Completed.
                if ((catalogueItem.completion == "NotAttempted" && verbId == "http://adlnet.gov/expapi/verbs/attempted") ||
                    (catalogueItem.completion != CatalogueItem.STATE_COMPLETED && (verbId == "http://adlnet.gov/expapi/verbs/initialized" || verbId == "http://adlnet.gov/expapi/verbs/experienced"))
                )
                    forcedCompletion = CatalogueItem.STATE_ATTEMPTED

                // Worked case: an Attempted item with the completed verb becomes Completed, while
                // an item already Completed keeps forcedCompletion null here.
                if ((catalogueItem.completion == "NotAttempted" || catalogueItem.completion == "Attempted") && verbId == "http://adlnet.gov/expapi/verbs/completed") {
                    forcedCompletion = CatalogueItem.STATE_COMPLETED
                }

                // Passed and failed both count as completed
                if (verbId == "http://adlnet.gov/expapi/verbs/passed")
                    forcedCompletion = CatalogueItem.STATE_COMPLETED

                if (verbId == "http://adlnet.gov/expapi/verbs/failed")
                    forcedCompletion = CatalogueItem.STATE_COMPLETED

                // The write uses the same realm the item was queried from, and itemComplete runs
                // after the transaction commits and only when the new state is Completed.
                if(forcedCompletion != null) {
                    realm.executeTransaction {
                        catalogueItem.completion = forcedCompletion
                    }

                    if(catalogueItem.completion == CatalogueItem.STATE_COMPLETED) {
                        catalogueItem.itemComplete(application)
                    }
                }
            }
        }
    }

    /**
     * Called from the Retrofit callbacks; on success the next pass reads the next batch from the
     * sync realm.
     */
    internal fun batchComplete(success: Boolean) {
        if(success) {
            queueBatch()
        } else {
            // A failed batch ends the sync: with the sync realm let go, queueBatch finds no batch and
            // finishes; the statements stay cached for the next sync.
            realm?.close()
            realm = null
            queueBatch()
        }
    }

    /**
     * A second caller that passes the first check but loses the synchronized race returns without
     * invoking its callback; a signed-in user with an LRS configuration is needed to build the
     * ExperienceService.
     */
    fun SyncCachedContent(callback: (()->Unit)) {

        if(syncing || !application.userProfileService.isSignedIn()) {
            callback?.invoke()
            return
        }

        synchronized(this) {
            if (syncing)
                return
            else
                syncing = true;
        }

        // Open a realm instance on the calling thread
        realm = Realm.getInstance(realmConfiguration)
        this.statementCacheServiceCallback = callback

        val lrsConfig = application.userProfileService.userFromRealm.lrsConfig
        experienceService = ExperienceService(lrsConfig)

        // The count is only logged. Batching reads at most 20 per pass, so 45 statements go out as
        // 20, 20 and 5, and then an empty pass ends the sync.
        val statementCount = realm!!.where(CachedStatement::class.java).count()
        Log.i(TAG, "sendStatementsBatch: Total statement count: " + statementCount);

        queueBatch()
    }

    /**
     * A false result ends the loop: the flag is cleared, the realm is closed and the callback runs
     * once. A true result means a request is in flight, and its callback re-enters here through
     * batchComplete.
     */
    private fun queueBatch() {
        if(!sendStatementsBatch()) {
            Log.i(TAG, "sendStatementsBatch: statement sync complete");
            syncing = false

            if (realm != null) {
                realm?.close()
                realm = null
            }

            if (statementCacheServiceCallback != null) {
                statementCacheServiceCallback!!.invoke()
                statementCacheServiceCallback = null;
            }
        }
    }

    /**
     * Returns true only when a request has been sent; a null realm or an empty cache returns
     * false.
     */
    private fun sendStatementsBatch() : Boolean {
        val parser = JsonParser()

        realm?.let {
            val statements =
                realm!!.where(CachedStatement::class.java)
                    .limit(20)// 20 per call!
                    .findAll()

            // Send statement batch
            if (statements!!.size > 0) {
                Log.i(TAG, "sendStatementsBatch: Started batch of " + statements!!.size + " statements");

                val statementsToSend = ArrayList<JsonObject>(statements!!.size)

                for (cachedStatement in statements) {

                    try {
                        // Parse body
                        if(cachedStatement.statementBody == null) {
                            Log.e(TAG, "sendStatementsBatch: queued statement with null body")
                            continue
                        }

                        val jsonObject = parser.parse(cachedStatement.statementBody!!).asJsonObject

                        // The generated id is added only to the parsed copy, not written back to
                        // the cache, so a statement resent after a failed batch carries a
                        // different id.
                        if (!jsonObject.has("id")) {
                            jsonObject.addProperty("id", UUID.randomUUID().toString())
                        }

                        statementsToSend.add(jsonObject)

                    } catch (ex: JsonSyntaxException) {
                        Log.e(TAG, "SyncCachedContent: unable to parse statement", ex)
                    } catch (ex: IllegalStateException) {
                        Log.e(TAG, "SyncCachedContent: unable to parse statement", ex)
                    }
                }

                experienceService!!.SendStatements(statementsToSend, object : Callback<Void> {
                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        Log.i(TAG, "onFailure: failure making xAPI call")
                        batchComplete(false)
                    }

                    override fun onResponse(
                        call: Call<Void>,
                        response: Response<Void>
                    ) {
                        Log.i(TAG, "onResponse: onResponse received with status: " + response.code())
                        if(realm != null && response.isSuccessful) {
                            // Once the LRS accepts the batch, deletion uses the query results, so
                            // every statement in this batch, parsed or not, is removed.
                            realm!!.executeTransaction { realm ->
                                statements.deleteAllFromRealm()
                            }
                        }

                        // Only the HTTP success is passed on, so a non-2xx reply keeps the batch
                        // cached and ends the sync just as a network failure does.
                        batchComplete(response.isSuccessful)
                    }
                })
                return true
            }
        }
        return false
    }

    /**
     * Built afresh by each SyncCachedContent from the signed-in user's LRS configuration and used
     * for every batch of that sync.
     */
    private var experienceService : ExperienceService? = null

    companion object {
        /**
         * Exposes TAG as a static field to Java callers.
         */
        @JvmField
        var TAG = "StatementCacheSvc"
    }
}
