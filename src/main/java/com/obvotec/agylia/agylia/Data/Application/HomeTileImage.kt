/*
 * Image reference for a tile; scale defaults to 1.0 and source to empty.
 */
package com.obvotec.agylia.agylia.Data.Application

import io.realm.RealmObject

open class HomeTileImage : RealmObject() {

    var scale: Double
    var source: String

    init {
        this.source = ""
        this.scale = 1.0
    }


}
