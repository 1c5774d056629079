package com.obvotec.agylia.agylia.Service.AuthenticatorService

import com.obvotec.agylia.agylia.Data.LrsConfig
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.annotations.RealmClass

/**
 * Class to encapsulate the response to the sign in call,
 * stored in Realm. Contains lrsConfig info.
 */
@RealmClass
open class SignInResponse : RealmObject(), RealmModel{

    /**
     * Reading any of these before Gson or Realm fills them throws
     * UninitializedPropertyAccessException.
     */
    lateinit var scope: String;
    lateinit var userId : String;
    lateinit var userName : String;
    lateinit var lrsConfig : LrsConfig;

}
