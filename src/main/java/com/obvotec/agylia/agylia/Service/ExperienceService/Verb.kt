/*
 * Gson model for a statement verb, holding an id and its Display text, both marked @Expose. Its
 * Builder keeps each value in a nullable field and returns itself so calls chain.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Verb(@Expose val display: Display, @Expose val id: String) {

    class Builder {

        private var display: Display? = null

        private var id: String? = null

        fun withDisplay(display: Display): Verb.Builder {
            this.display = display
            return this
        }

        fun withId(id: String): Verb.Builder {
            this.id = id
            return this
        }

    }
}
