package com.obvotec.agylia.agylia.Util

import android.util.Log

import com.flurry.android.FlurryAgent

/**
 * Writes a log line and sends the same message to Flurry as an event named by the tag. Safe to
 * call from OkHttp and Retrofit threads.
 */
class Logger private constructor() {

    fun createFlurryLog(tag: String, message: String) {
        Log.w(tag, message)
        FlurryAgent.logEvent(tag, mapOf("message" to message))
    }

    companion object {
        private val instance = Logger()

        @JvmStatic
        fun getInstance(): Logger = instance
    }
}
