package com.obvotec.agylia.agylia.Data.User

import io.realm.RealmObject

/**
 * One entry of the stored profile map. List values are stored as "a, b".
 */
open class UserProfileEntry : RealmObject() {
    var key: String? = null
    var value: String? = null
}
