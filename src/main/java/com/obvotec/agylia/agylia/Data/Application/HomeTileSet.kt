/*
 * Named group of tiles; tiles starts as an empty RealmList, so callers can add to it without a
 * null check.
 */
package com.obvotec.agylia.agylia.Data.Application

import io.realm.RealmList
import io.realm.RealmObject

open class HomeTileSet : RealmObject() {

    var name: String

    var tiles: RealmList<HomeTile>

    init {
        this.name = ""
        this.tiles = RealmList()

    }
}
