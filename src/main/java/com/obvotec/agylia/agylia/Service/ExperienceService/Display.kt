/*
 * Verb display text keyed by language; it holds only the en entry and has a chaining Builder.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Display(@Expose val en: String) {

    class Builder {

        private var en: String? = null

        fun withEn(en: String): Display.Builder {
            this.en = en
            return this
        }

    }
}
