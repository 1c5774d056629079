/*
 * Builds the home screen's rows and tile item lists from the application config and catalogue
 * service held by the application object. buildRows passes each configured home item through
 * buildRow, and updateRows publishes the result on the rows LiveData that observers watch.
 * getTiles picks the tile set that matches the user's sign-in state. getItemsForTile turns a
 * tile's action URI into catalogue entries, or into the sorted entries of a configured row for
 * "system" tiles.
 */
package com.obvotec.agylia.agylia.HomeActivity.HomeFragment

import android.app.Application
import android.net.Uri
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.HomeTile
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.obvotec.agylia.agylia.Data.Catalogue.HomeItemEntry

class HomeViewModel(application: Application): AndroidViewModel(application) {
    val rows : MutableLiveData<List<HomeItemRow>> = MutableLiveData<List<HomeItemRow>>()
    companion object {
        private var TAG = "HomeViewModel"
    }

    fun getRows(): LiveData<List<HomeItemRow>>{
        return rows
    }

    fun buildRows(): List<HomeItemRow>{
        val agyliaApp : AgyliaApplication = getApplication<Application>() as AgyliaApplication
        // applicationConfig and its item list must both be non-null, or the !! throws; the result
        // has one row per configured item, in config order.
        return agyliaApp.applicationConfig!!.getItems()!!.map { item ->
            buildRow(item)
        }
    }

    fun buildRowForPlaylistName(name: String): HomeItemRow? {
        val agyliaApp = getApplication<Application>() as AgyliaApplication
        Log.d("ITEMS", name)
        // find returns the first item whose title equals name exactly; with no match the result is
        // null, so no row is built.
        val homeItem = agyliaApp.applicationConfig!!.getItems()!!.find { homeItem ->
            homeItem.title == name
        }
        return homeItem?.let { this.buildRow(it) }
    }

    fun buildRow(homeItem: HomeItem): HomeItemRow{
        val agyliaApp = getApplication<Application>() as AgyliaApplication
        val row = HomeItemRow()
        row.title = homeItem.title
        row.sortType = homeItem.sort
        // Any source other than these three gives a row with only its title and sort type set and
        // no entries.
        when(homeItem.source){
            "static" -> {
                // add the default items to the row for signed in users
                if(agyliaApp.userProfileService.isSignedIn()) {
                    // Static rows stay empty for signed-out users; for signed-in users
                    // defaultItems must be non-null.
                    for (item in homeItem.defaultItems!!){
                        row.entries.add(item)
                    }
                }
            }
            "catalogue" -> {
                // The item's own filter and params are passed to the catalogue query.
                val catalogueItems = agyliaApp.catalogueService.getFilteredItems(homeItem.filter, homeItem.params)
                for(catalogueItem in catalogueItems){
                    row.entries.add(catalogueItem.ToHomeItemEntry())
                }
            }
            "dynamic" -> {
                // Unlike "catalogue", this passes the fixed filter "dynamic" and uses the item's
                // filter as the parameter.
                val catalogueItems = agyliaApp.catalogueService.getFilteredItems("dynamic", homeItem.filter)
                for(catalogueItem in catalogueItems){
                    row.entries.add(catalogueItem.ToHomeItemEntry())
                }
            }

        }

        return row
    }

    fun updateRows(){
        // postValue can be called off the main thread; if it is called twice before dispatch, only
        // the last list is delivered.
        this.rows.postValue(buildRows())
    }

    fun getTiles(): List<HomeTile>{
        val agyliaApp = getApplication<Application>() as AgyliaApplication
        val isLoggedIn = agyliaApp.userProfileService.isSignedIn()
        // The state string must equal the name of a configured tile set.
        val state: String = when(isLoggedIn){
            true -> "authenticated"
            false -> "unauthenticated"
        }
        // A missing tile config, no matching set, or a set with null tiles all end in an empty
        // list.
        var tileSet = agyliaApp.applicationConfig!!.getTiles()?.firstOrNull() {
            it.name == state
        }

        if(tileSet != null && tileSet.tiles != null){
            return tileSet.tiles!!
        }

        return emptyList()
    }

    fun getItemsForTile(tile: HomeTile): List<HomeItemEntry>{
        // Parse the action url, which is something like the below strings:
        //   app:///catalogue?filter=playlist
        //   app:///catalogue?filter=artist&name=SampleArtist
        //   app:///catalogue?filter=audiobook&name=10th%20Anniversary%20Edition
        //   app:///catalogue?filter=videoseries
        var url = tile.action
        var uri = Uri.parse(url)
        val agyliaApp = getApplication<Application>() as AgyliaApplication
        val name = uri.getQueryParameter("name")
        val filter = uri.getQueryParameter("filter")

        // The branch depends on the parsed host; "catalogue" queries the "category" filter by
        // name, while the other branches pass the filter parameter.
        when(uri.host){
            "dynamic" -> {
                return agyliaApp.catalogueService.getFilteredItems("dynamic", filter).map{
                    it.ToHomeItemEntry()
                }
            }
            "static" -> {
                return agyliaApp.catalogueService.getFilteredItems("static", filter).map{
                    it.ToHomeItemEntry()
                }
            }
            "catalogue" -> {
                return agyliaApp.catalogueService.getFilteredItems("category", name).map{
                    it.ToHomeItemEntry()
                }
            }
            "system" -> {
                // if we have a name to filter, pull the row from the home item structure and match the
                // home item, otherwise, ignore
                if (name != null) {
                    // When no configured row matches the name, this returns an empty list without
                    // logging.
                    return buildRowForPlaylistName(name)?.let{row->
                        row.doSort()
                        row.entries
                    } ?: emptyList()
                }
            }

        }
        // Unable to build the list, just return an empty one
        Log.e(TAG, "Unable to build items for tile with action ${tile.action}")
        // An unknown host, or a "system" tile without a name, reaches this point.
        return emptyList()
    }

}
