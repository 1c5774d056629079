/*
 * Reads and writes the current user's data through RealmDB, creating a new RealmDB from the
 * application on every call. The store holds two shapes of user: a UserProfile, read with
 * getSavedUser, and a SignInResponse, read with getSignedInUser. isSignedIn and username read the
 * profile, while userFromRealm and userUID read the sign-in response.
 */
package com.obvotec.agylia.agylia.AgyliaService

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.LrsConfig
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Service.AuthenticatorService.SignInResponse

class UserProfileService(internal var agyliaApplication: AgyliaApplication) {

    /**
     * Only a saved UserProfile counts as signed in; a stored SignInResponse on its own does not.
     */
    fun isSignedIn(): Boolean {
        return userProfileFromRealm != null
    }

    val userProfileFromRealm : UserProfile?
        get() {
            val realmDB = RealmDB(agyliaApplication)
            return realmDB.getSavedUser()
        }

    /**
     * With no stored user, this returns a new SignInResponse whose lrsConfig is the default, so it
     * never returns null.
     */
    val userFromRealm: SignInResponse
        get() {
            val realmDB = RealmDB(agyliaApplication)
            val user = realmDB.getSignedInUser()
            if(user != null) {
                return user
            }
            val response = SignInResponse()
            response.lrsConfig = LrsConfig.GetDefault()
            return response
        }

    /**
     * With no stored user, this is whatever userId a new SignInResponse holds.
     */
    val userUID: String
        get() = userFromRealm.userId

    /**
     * Returns "AppUser" when no profile is saved or its username is null.
     */
    val username: String
        get() {
            val realmDB = RealmDB(agyliaApplication)
            val user = realmDB.getSavedUser()
            return user?.username ?: "AppUser"
        }

    fun saveUserProfileInfo(userProfile: UserProfile) {
        val realmDB = RealmDB(agyliaApplication)
        realmDB.saveUser(userProfile)
    }

    /**
     * Calls saveUserProfile, a different RealmDB call from the saveUser used by
     * saveUserProfileInfo.
     */
    fun updateUser(user: UserProfile) {
        val realmDB = RealmDB(agyliaApplication)
        realmDB.saveUserProfile(user)
    }

    fun storeUserSigninResponse(signInResponse: SignInResponse) {
        val realmDB = RealmDB(agyliaApplication)
        realmDB.saveUser(signInResponse)
    }
}
