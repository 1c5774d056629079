/*
 * Describes one home-screen tile with its text, action and reference, plus an optional image;
 * every field except image and empty starts as an empty string.
 */
package com.obvotec.agylia.agylia.Data.Application

import io.realm.RealmObject

open class HomeTile : RealmObject() {

    var area: String
    var title: String
    var detail: String
    var type : String
    var action: String
    var ref: String
    var image: HomeTileImage? = null
    var empty: String? = null

    init {
        area   = ""
        title  = ""
        detail = ""
        type = ""
        action = ""
        ref = ""
    }



    /**
     * Cell kind names shared with callers; nothing in this class reads them.
     */
    companion object {

        const val LIST_TILE   = "list-cell"
        const val TITLE_TILE  = "title-cell"
        const val DETAIL_TILE = "detail-cell"
    }

}
