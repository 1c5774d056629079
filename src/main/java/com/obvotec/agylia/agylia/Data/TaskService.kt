/*
 * A Realm record holding a single name, set to a fixed string when constructed.
 */
package com.obvotec.agylia.agylia.Data

import io.realm.RealmModel
import io.realm.RealmObject

open class TaskService : RealmObject(), RealmModel
{
    var name: String =""

    init
    {
        name="adfa"
    }
}
