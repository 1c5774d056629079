/*
 * Wraps one encrypted Realm instance, which is opened when the object is constructed, and offers
 * reads and writes for several kinds of stored data: catalogue items, categories, app config, user
 * profiles, sign-in data, notifications and download records. The encryption key is 64 random
 * bytes, created on first use and kept hex-encoded in encrypted shared preferences, so later
 * constructions reopen the same database file. All writes run in transactions on that shared
 * instance, and reads return managed Realm objects or lists built from query results. Saving a
 * catalogue also fills in search text and download state for each item, then deletes stored items
 * the new catalogue no longer lists.
 */
package com.obvotec.agylia.agylia

import android.content.Context
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Data.Download.ItemDownload
import com.obvotec.agylia.agylia.Data.StoredNotification
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.Data.User.UserProfileData
import com.obvotec.agylia.agylia.Data.User.UserProfileEntry
import com.obvotec.agylia.agylia.Service.AuthenticatorService.SignInResponse
import com.obvotec.agylia.agylia.Util.DownloadState
import com.obvotec.agylia.agylia.Util.Store

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmResults

import java.io.IOException
import java.security.SecureRandom

// Access to the app's encrypted Realm database.
class RealmDB(internal var context: Context) {

    companion object {
        private const val TAG = "RealmDB"
    }

    private val logTag : String = "Realm DB";

    /**
     * The getter builds a new configuration on every access and calls createAndStoreKey each time.
     * The first call generates and stores the key, and later calls read it back. If the schema no
     * longer matches, Realm deletes the file instead of migrating it, so all stored data is lost
     * in that case.
     */
    val realmConfig: RealmConfiguration
        get() {
            val builder = RealmConfiguration.Builder()
                .name("V6")
                .schemaVersion(6)
                .encryptionKey(createAndStoreKey())
                .deleteRealmIfMigrationNeeded()
            return builder.build()
        }

    /**
     * Opened during construction, and every method below uses this instance. Realm instances are
     * tied to the thread that opened them, so calls must come from that thread.
     */
    var realm: Realm = Realm.getInstance(realmConfig)
        internal set

    /**
     * Returns only the categories flagged showInCatalogue, in ascending index order. The list is a
     * plain copy, but its elements are still managed Realm objects.
     */
    fun getCategories(): List<Category> {
        val categories : RealmResults<Category> =
            this.realm.where(Category::class.java).equalTo("showInCatalogue", true).sort("index").findAll()

        return categories.toList()
    }

    /**
     * Copies the live results into an ArrayList, so callers can change the list without touching
     * the query results.
     */
    fun getBaseCatalogueItems() : ArrayList<CatalogueItem> {
        val catalogueItems : RealmResults<CatalogueItem> =
            this.realm.where(CatalogueItem::class.java).findAll()

        val itemsList = ArrayList<CatalogueItem>()

        itemsList.addAll(catalogueItems)

        return itemsList
    }

    fun getApplicationConfig() : ApplicationConfig? {


        return realm.where(ApplicationConfig::class.java).findFirst()
    }

    fun getApplicationService() : List<ApplicationService> {

        return realm.where(ApplicationService::class.java).findAll()
    }

    // get the basic user profile together with its stored profile entries
    fun getSavedUser() : UserProfile? {
        // Is null when no profile has been saved. In that case the loop below runs but the safe
        // call skips every put.
        val profile : UserProfile? = realm.where(UserProfile::class.java).findFirst()


        // retrive userProfile Data entries, add map entries to Profile.
        val profileValues: RealmResults<UserProfileEntry> = realm.where(UserProfileEntry::class.java).findAll()

        // Merges every stored UserProfileEntry into the profile map. If two entries share a key,
        // the later one wins. A null key or value is stored as the string "null".
        for (entry: UserProfileEntry in profileValues.toList()) {
            profile?.profile?.put(entry.key.toString(), entry.value.toString())
        }

        if (profile == null) {
            Log.w(logTag, "getSavedUser: returning null")
        }

        return profile;
    }

    // returns the stored sign-in response
    fun getSignedInUser() : SignInResponse? {
        // Returns the first match. saveUser(SignInResponse) deletes all earlier rows before
        // inserting, so at most one row exists after it runs.
        val profile : SignInResponse? = realm.where(SignInResponse::class.java).findFirst()

        if (profile == null) {
            Log.w(logTag, "getSignedInUser: returning null")
        }

        return profile
    }



    fun storeApplicationConfig(applicationConfig: ApplicationConfig) {


        // copyToRealmOrUpdate replaces any stored config that has the same primary key, instead of
        // adding a second one.
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                //for non primitive input use .copyTo
                realm.copyToRealmOrUpdate(applicationConfig)
            }
        })

    }

    fun getCatalogueItemQuery(primaryKey: String) : RealmResults<CatalogueItem> {
        // The async query returns results that start empty and fill in later on a looper thread.
        return realm.where(CatalogueItem::class.java).equalTo("primaryKey", primaryKey).findAllAsync()
    }

    fun getBaseCatalogueItemViaKey(primaryKey: String) : CatalogueItem? {

        getCatalogueItemQuery(primaryKey)

        val catRes: RealmResults<CatalogueItem> =
            realm.where(CatalogueItem::class.java).equalTo("primaryKey", primaryKey).findAll()

        return catRes.firstOrNull()
    }


    /**
     * Matches on the id field, not primaryKey. saveUserCatalogue copies id into primaryKey, so for
     * saved catalogues both lookups find the same item.
     */
    fun getBaseCatalogueItemViaContentKey(key: String) : CatalogueItem? {

        getCatalogueItemQuery(key)
        val catRes: RealmResults<CatalogueItem> =
            realm.where(CatalogueItem::class.java).equalTo("id", key).findAll()

        return catRes.firstOrNull()
    }


    fun getCatalogItemViaIdOrNull(key: String): CatalogueItem? {
        val results =
            this.realm.where(CatalogueItem::class.java).equalTo("id", key).findAll()

        return if (results.size > 0) {
            results.first()
        } else
            null
    }

    /**
     * Returns the first item whose activityId equals the argument, or null if none does.
     */
    fun getCatalogItemViaActivityId(id: String): CatalogueItem? {
        return this.realm.where(CatalogueItem::class.java).equalTo("activityId", id).findFirst()
    }

    fun saveUserCatalogue(userCatalogue : UserCatalogue) {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {

                for ( item: CatalogueItem in userCatalogue.items ) {

                    // Copying id into primaryKey lets copyToRealmOrUpdate match items across
                    // repeated saves.
                    item.primaryKey = item.id

                    try {
                        // Items whose targetingMode is "NotDirectlyTargeted" keep their current
                        // xAll. Every other item gets its name, type and stop-word-filtered
                        // description joined into xAll. An IOException leaves xAll unchanged, and
                        // the save goes on.
                        if (item.targetingMode != "NotDirectlyTargeted") {
                            item.xAll = item.name + "  " + item.friendlyType + " " + TokenLoader.removeStopWords(context, item.description);
                        } // build search text for directly targeted items
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // Items with a local file are marked DOWNLOADED. Other items keep the
                    // downloadState they arrived with.
                    if (item.isDownloaded(context)) {
                        item.downloadState = DownloadState.DOWNLOADED.toString();
                    }

                }

                // set all the primary keys same as others
                for (category: Category in userCatalogue.getCategories() ) {
                    // A category with a null id throws here. That cancels the whole transaction,
                    // so nothing from this catalogue is saved.
                    category.setPrimaryKey(category.id!!)
                }


                //for non primitive input use .copyTo
                realm.copyToRealmOrUpdate(userCatalogue);

                // find deletions, delte from DB not from server.
                val queryCatalogue = realm.where(CatalogueItem::class.java)

                // Snapshot into an ArrayList, so deleting rows does not shift the collection being
                // iterated.
                var itemsList: ArrayList<CatalogueItem> = ArrayList<CatalogueItem>()
                itemsList.addAll(queryCatalogue.findAll());

                for (storedItem: CatalogueItem in itemsList) {
                    // Example: stored ids A, B, C and incoming ids A, C, so B is deleted. Only
                    // items are pruned; categories are not. Each check scans the whole incoming
                    // list.
                    if ( userCatalogue.items.none { it.id == storedItem.id } ) {
                        storedItem.deleteFromRealm()
                    }
                }

            }
        })
    }

    // generic update function
    fun saveItem(item: CatalogueItem) {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                        //for non primitive input use .copyTo
                        realm.copyToRealmOrUpdate(item);
                    }
                })
    }

    /**
     * Deletes every stored SignInResponse before inserting, which keeps exactly one sign-in row.
     */
    fun saveUser(signInResponse: SignInResponse) {
        Log.i(logTag, "saveUser: saving user with name: " + signInResponse.userName)

        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                    realm.delete(SignInResponse::class.java)
                    realm.insertOrUpdate(signInResponse)
            }
        })
    }

    /**
     * Writes only the UserProfile row. Map contents are not split into UserProfileEntry rows here;
     * saveUser(UserProfile) does that.
     */
    fun updateUser(userProfile: UserProfile) {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {
                realm.insertOrUpdate(userProfile)
            }
        })
    }

    fun saveUserProfile(userProfile: UserProfile) {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {

                // clean out old ones.
                realm.delete(UserProfileData::class.java)

                val profileData : UserProfileData = UserProfileData()
                var profileEntry : UserProfileEntry = UserProfileEntry()

                var keySet = userProfile.profile.keys
                for (key: Any in keySet) {
                    profileEntry = UserProfileEntry()
                    profileEntry.key = key.toString()
                    var strValue = userProfile.profile.get(key).toString()
                    // An ArrayList prints as "[a, b]", so dropping the first and last characters
                    // stores "a, b". An empty list stores "".
                    if (userProfile.profile.get(key) is java.util.ArrayList<*>) {
                        strValue = strValue.substring(1, strValue.length - 1);
                    }
                    profileEntry.value = strValue
                    profileData.getProfileMap().add(profileEntry)
                }

                realm.insertOrUpdate(profileData);
            }
        })
    }

    /**
     * Replaces the stored profile completely. It clears the profile, data and entry rows, then
     * writes the profile and one UserProfileData holding one entry per map key. getSavedUser later
     * reads those entries back into the map.
     */
    fun saveUser(userProfile : UserProfile) {
        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {

                // clean out old ones.
                realm.delete(UserProfile::class.java)
                realm.delete(UserProfileData::class.java)
                realm.delete(UserProfileEntry::class.java)

                realm.insertOrUpdate(userProfile);

                // save the rest of the keys into a data set.
                val profileData : UserProfileData = UserProfileData()
                var profileEntry : UserProfileEntry

                val keySet = userProfile.profile.keys
                for (key: Any in keySet) {
                    profileEntry = UserProfileEntry()
                    profileEntry.key = key.toString()
                    var strValue = userProfile.profile.get(key).toString()
                    if (userProfile.profile.get(key) is java.util.ArrayList<*>) {
                        strValue = strValue.substring(1, strValue.length - 1);
                    }
                    profileEntry.value = strValue
                    profileData.getProfileMap().add(profileEntry)
                }

                realm.insertOrUpdate(profileData);
            }
        })

        Log.i(logTag, "saveUserProfile: saved user profile for: " + userProfile.username)
    }

    fun clearRealmData() {

        realm.executeTransaction(object : Realm.Transaction {
            override fun execute(realm: Realm) {

                // Removes every object of every class, including sign-in and profile data. The key
                // in shared preferences is kept, so the same file can still be opened.
                realm.deleteAll()
            }
        })

        Log.i(logTag, "clearRealmData: clearing all data")
    }

    // NOTIFICATIONS
    fun notificationsRealmResult() : RealmResults<StoredNotification> {
        // Returns live results that update as notifications are added or changed.
        return realm.where(StoredNotification::class.java).findAll()
    }


    fun fetchNotifications() : List<StoredNotification> {
        val resultsRealm = realm.where(StoredNotification::class.java).findAll()

        return resultsRealm.toList();
    }

    fun fetchNotificationViaKey(pkey: String): StoredNotification? {
        val results =
            this.realm.where(StoredNotification::class.java).equalTo("primaryKey", pkey).findAll()

        return results.firstOrNull()

    }

    /**
     * Inserts the notification, or replaces one with the same primary key, in its own transaction.
     */
    fun storeNotification(note: StoredNotification) {

        realm.beginTransaction()
        realm.insertOrUpdate(note)
        realm.commitTransaction()

    }


    fun getUnreadCount() : Int {
        // Counts notifications whose read flag is false, converting Realm's long count to Int.
        return realm.where(StoredNotification::class.java).findAll().where().equalTo("read", false).count().toInt()
    }

    /**
     * Inserts the download record, or replaces one with the same primary key, in its own
     * transaction.
     */
    fun storeItemDownload(download: ItemDownload) {
        this.realm.beginTransaction()
        this.realm.insertOrUpdate(download)
        this.realm.commitTransaction()
    }

    /**
     * Returns the first download record whose itemId matches, or null.
     */
    fun getItemDownViaIdOrNull(key: String): ItemDownload? {
        val results =
            this.realm.where(ItemDownload::class.java).equalTo("itemId", key).findAll()

        return if (results.size > 0) {
            results.first()
        } else
            null
    }

    fun createAndStoreKey()  : ByteArray {
        // The master key lives in the Android keystore. The preferences file encrypts both its
        // keys and its values with it.
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        val sharedPreferences = EncryptedSharedPreferences.create(
            "as",
            masterKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        // A missing entry returns the default empty string, which sends control to the branch that
        // creates a new key.
        val keyStr = sharedPreferences.getString("KEY", "")

        // This will either reload the existing Key or create a new one withing the shared Prefs.
        val key = ByteArray(64)

        // Realm needs a 64-byte key, so the stored hex string is decoded back into bytes.
        if (keyStr!!.length > 0) {

            // Decode the stored 64 byte key
            return Store.hexStringToByteArray(keyStr)

        } else {
            // The new key is saved with apply, which writes asynchronously, and is returned at
            // once without waiting for the write.
            SecureRandom().nextBytes(key)

            val keyStr : String = Store.bytesToHex(key)

            sharedPreferences.edit().putString("KEY", keyStr).apply()

            return key
        }

    }
}
