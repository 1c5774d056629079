package com.obvotec.agylia.agylia.Data.Tincan

import io.realm.RealmObject

import java.util.Date

/**
 * An xAPI statement waiting to be sent to the LRS. No primary key: each one is a new row.
 */
open class CachedStatement : RealmObject() {
    var statementBody: String? = null
    var cachedOn: Date? = null
}
