/*
 * A persisted app configuration, stored by Realm and filled from JSON by Gson through the
 * SerializedName keys. Its private fields are exposed through getter and setter pairs. It holds
 * the environment, tab names, home items and tile sets, the no-results and empty-state texts, and
 * flags for certificates, shadow cards and profile editing. The flags default to true and the tab
 * list to an empty list. clearHomeItems empties each home item's nested list but keeps the home
 * items themselves.
 */
package com.obvotec.agylia.agylia.Data.Application

import com.obvotec.agylia.agylia.Data.Catalogue.HomeItem
import com.google.gson.annotations.SerializedName

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class ApplicationConfig : RealmObject(), RealmModel, Serializable
{
    // Realm primary key, so a second config saved with the same id takes the place of the first
    // rather than adding a row.
    @PrimaryKey
    private var id:String? = null

    @SerializedName("env")
    private var environment:String? =null

    @SerializedName("show-certificates")
    private var showCerts:Boolean =true

    // Non-null, unlike items and tiles, so getTabs can be iterated without a null check.
    @SerializedName("tabs")
    private var tabs: RealmList<String> =RealmList<String>()

    @SerializedName("home")
    private var items:RealmList<HomeItem>? =null

    @SerializedName("tile-home")
    private var tiles:RealmList<HomeTileSet>? =null

    @SerializedName("search-no-results")
    private var searchResultText:String? =null

    @SerializedName("empty")
    private var empty:String? =null

    @SerializedName("show-shadow-cards")
    private var shadowCards:Boolean=true

    @SerializedName("show-edit-profile")
    private var editProfile:Boolean=true

    // Re-applies the same defaults as the declarations, so a new instance starts with every flag
    // true and an empty tab list.
    init
    {
        showCerts=true
        tabs=RealmList()
        shadowCards=true
        editProfile=true
    }

    fun getId(): String?
    {
        return this.id
    }
    fun setId(id:String?)
    {
        this.id=id
    }

    fun getEnvironment(): String?
    {
        return this.environment
    }
    fun setEnvironment(environment:String?)
    {
        this.environment=environment
    }

    fun getShowCerts(): Boolean
    {
        return this.showCerts
    }
    fun setShowCerts(showCerts:Boolean)
    {
        this.showCerts=showCerts
    }

    fun getTabs(): RealmList<String>
    {
        return this.tabs
    }
    fun setTabs(tabs:RealmList<String>)
    {
        this.tabs=tabs
    }

    fun getItems(): RealmList<HomeItem>?
    {
        return this.items
    }
    fun setItems(items:RealmList<HomeItem>?)
    {
        this.items=items
    }

    fun getTiles(): RealmList<HomeTileSet>?
    {
        return this.tiles
    }
    fun setTiles(tiles:RealmList<HomeTileSet>?)
    {
        this.tiles=tiles
    }

    fun getSearchResultText(): String?
    {
        return this.searchResultText
    }
    fun setSearchResultText(searchResultText:String?)
    {
        this.searchResultText=searchResultText
    }

    fun getEmpty(): String?
    {
        return this.empty
    }
    fun setEmpty(empty:String?)
    {
        this.empty=empty
    }

    fun getShadowCards():Boolean
    {
        return shadowCards
    }
    fun setShadowCards(shadowCards:Boolean)
    {
        this.shadowCards=shadowCards
    }

    fun getEditProfile():Boolean
    {
        return editProfile
    }
    fun setEditProfile(editProfile:Boolean)
    {
        this.editProfile=editProfile
    }

    // The !! throws a NullPointerException when items was never set; null entries and null nested
    // lists are skipped by the safe calls.
    fun clearHomeItems()
    {
        this.items!!.forEach { homeItem -> homeItem?.items?.clear() }
    }
}
