/*
 * A Realm object holding a list of `UserProfileEntry`, created empty in `init` and exposed through
 * a getter and setter.
 */
package com.obvotec.agylia.agylia.Data.User

import io.realm.RealmList
import io.realm.RealmObject

open class UserProfileData : RealmObject() {

    private var profileMap: RealmList<UserProfileEntry>

    init {
        profileMap = RealmList<UserProfileEntry>()
    }

    fun getProfileMap(): RealmList<UserProfileEntry> {
        return profileMap
    }

    fun setProfileMap(profileMap: RealmList<UserProfileEntry>) {
        this.profileMap = profileMap
    }

}
