/*
 * Realm record linking an item id to a content version; the id is the primary key, so there is one
 * row per item.
 */
package com.obvotec.agylia.agylia.Data.Download

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass

import java.io.Serializable

@RealmClass
open class ItemDownload : RealmObject(), RealmModel, Serializable {

    @PrimaryKey
    var itemId: String = ""
    var contentVersion: Int = 0

}
