/*
 * Gson model for the statement's target, made of an id and an objectType. Its Builder's
 * with-methods store each value and return the builder so calls chain.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Object(@Expose val id: String, @Expose val objectType: String) {

    class Builder {

        private var id: String? = null

        private var objectType: String? = null

        fun withId(id: String): Object.Builder {
            this.id = id
            return this
        }

        fun withObjectType(objectType: String): Object.Builder {
            this.objectType = objectType
            return this
        }

    }
}
