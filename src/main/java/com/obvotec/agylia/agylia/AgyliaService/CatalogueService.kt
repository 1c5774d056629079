package com.obvotec.agylia.agylia.AgyliaService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Catalogue.Category
import com.obvotec.agylia.agylia.Data.Catalogue.UserCatalogue
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The learner's catalogue: fetched from papi into Realm, and read back for home rows and tiles.
 */
class CatalogueService(private val application: AgyliaApplication) {

    interface UpdateCatalogueCallback {
        fun onUpdateComplete(success: Boolean)
    }

    /**
     * Fetches the catalogue of the signed-in user ("AppUser" when signed out) and stores it. The
     * callback runs on the main thread after the store, with false on a failure or an
     * unsuccessful reply.
     */
    fun updateCatalogue(callback: UpdateCatalogueCallback?) {
        val user = application.userProfileService.username
        PAPIEndpoint(application).GetUserCatalogue(user, object : Callback<UserCatalogue> {
            override fun onResponse(call: Call<UserCatalogue>, response: Response<UserCatalogue>) {
                val catalogue = response.body()
                if (response.isSuccessful && catalogue != null) {
                    application.realmDB.saveUserCatalogue(catalogue)
                    callback?.onUpdateComplete(true)
                } else {
                    Logger.getInstance().createFlurryLog(TAG, "GetUserCatalogue unSuccessful: ${response.message()}")
                    callback?.onUpdateComplete(false)
                }
            }

            override fun onFailure(call: Call<UserCatalogue>, t: Throwable) {
                Logger.getInstance().createFlurryLog(TAG, "GetUserCatalogue failed: ${t.message}")
                callback?.onUpdateComplete(false)
            }
        })
    }

    /**
     * Stored items picked by filter, sorted by name, leaving out items hidden on phones. filter
     * says what params holds: "category" a category name, "type" a friendly type, "dynamic" a
     * completion or enrolment state (e.g. "Attempted"), "static" a comma-separated list of item
     * ids (kept in that order). Any other filter gives no items.
     */
    fun getFilteredItems(filter: String, params: String?): List<CatalogueItem> {
        val realm = application.realmDB.realm
        val items = realm.where(CatalogueItem::class.java).sort("name").findAll()
        val matches = when (filter) {
            "category" -> {
                val categoryIds = realm.where(Category::class.java).equalTo("name", params).findAll().map { it.id }
                items.filter { item -> item.categories.any { it in categoryIds } }
            }
            "type" -> items.filter { it.friendlyType == params }
            "dynamic" -> items.filter { it.completion == params || it.enrolmentStatus == params }
            "static" -> params.orEmpty().split(",").mapNotNull { getItemById(it.trim()) }
            else -> emptyList()
        }
        return matches.filter { !it.shouldHide() }
    }

    fun getItemById(id: String): CatalogueItem? {
        return application.realmDB.getCatalogItemViaIdOrNull(id)
    }

    /**
     * Sends the cached xAPI statements to the LRS, then syncs the activity states with it; nothing
     * is sent while signed out.
     */
    fun sendStatements() {
        application.statementCacheService.SyncCachedContent { application.stateCacheService.SyncState {} }
    }

    companion object {
        private const val TAG = "CatalogueService"
    }
}
