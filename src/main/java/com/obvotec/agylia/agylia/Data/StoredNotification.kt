/*
 * A Realm record for a notification, keyed by a string primaryKey that is lateinit and so must be
 * assigned before the key is read or saved; read starts false.
 */
package com.obvotec.agylia.agylia.Data

import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StoredNotification : RealmObject(), RealmModel
{
    @PrimaryKey
    lateinit var primaryKey :String

    var title: String =""

    var message: String =""

    var date: String ="";

    var contentRef: String =""

    var id:Int = 0

    var read = false

    init
    {
        message =""
        title=""
        date=""
        contentRef=""
    }
}
