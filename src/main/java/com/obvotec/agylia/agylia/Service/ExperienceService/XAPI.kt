/*
 * Full statement model made of id, timestamp, actor, context, object and verb. object is in
 * backticks because it is a Kotlin keyword.
 */
package com.obvotec.agylia.agylia.Service.ExperienceService

import com.google.gson.annotations.Expose

class XAPI internal constructor(@Expose private val id: String, @Expose private val timestamp: String, @Expose private val actor: Actor, @Expose private val context: Context, @Expose private val `object`: Object, @Expose private val verb: Verb)
