/*
 * One sort rule: a key, and an ascending flag stored as text.
 */
package com.obvotec.agylia.agylia.Data.Catalogue

import io.realm.RealmObject

open class HomeItemSort : RealmObject() {
    var key = ""
    var ascending = ""
}
