/*
 * Gson model of the actor in a statement: an Account, a display name and an objectType, all marked
 * @Expose. Its Builder mirrors Account's, keeping each value in a nullable field and returning
 * itself from every with-method so calls chain.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Actor(@Expose val account: Account, @Expose val name: String, @Expose val objectType: String) {

    class Builder {

        private var account: Account? = null

        private var name: String? = null

        private var objectType: String? = null

        fun withAccount(account: Account): Actor.Builder {
            this.account = account
            return this
        }

        fun withName(name: String): Actor.Builder {
            this.name = name
            return this
        }

        fun withObjectType(objectType: String): Actor.Builder {
            this.objectType = objectType
            return this
        }

    }
}
