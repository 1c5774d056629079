package com.obvotec.agylia.agylia.Data.Catalogue

import com.google.gson.annotations.SerializedName
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.io.Serializable

//Define the entire custom catalogue of a user, consists of user catalogue
//with data and category information
@RealmClass
open class UserCatalogue: Serializable, RealmModel {
    //Define the key declaration, required for Realm
    @PrimaryKey
    private var id: String = ""
    /**
     * Id is the primary key; Realm refuses a plain insert of a second catalogue with the same id.
     */
    fun getId(): String = id
    fun setId(value: String) {
        this.id = value
    }

    //Contains all (available to the user) categories
    @SerializedName("Categories")
    private var categories: RealmList<Category> = RealmList()
    fun getCategories(): RealmList<Category> = categories
    /**
     * On a managed object this assignment must run inside a Realm write transaction.
     */
    fun setCategories(value: RealmList<Category>) {
        this.categories = value
    }

    //Lists all Items that are available to the user
    @SerializedName("Items")
    lateinit var items: RealmList<CatalogueItem>
}
