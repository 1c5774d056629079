/*
 * Statement context that carries only the platform string, with a chaining Builder that records
 * it.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class Context(@Expose val platform: String) {

    class Builder {

        private var platform: String? = null

        fun withPlatform(platform: String): Context.Builder {
            this.platform = platform
            return this
        }

    }
}
