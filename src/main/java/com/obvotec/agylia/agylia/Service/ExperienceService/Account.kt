/*
 * Gson model for an actor's account, holding a homePage and a name, both marked @Expose. The
 * nested Builder stores each value in a nullable field and returns itself so calls can chain.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Account(@Expose val homePage: String, @Expose val name: String) {

    class Builder {

        private var homePage: String? = null

        private var name: String? = null

        fun withHomePage(homePage: String): Account.Builder {
            this.homePage = homePage
            return this
        }

        fun withName(name: String): Account.Builder {
            this.name = name
            return this
        }

    }
}
