package com.obvotec.agylia.agylia.Service.ConfigServices

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fetches the app's Consul values and hands each reply to the matching ConsulServiceCallback
 * method. Failures and unsuccessful replies are only logged, so the callback is not called for
 * them.
 */
class ConsulService(activity: BaseActivity, appName: String) {

    private val consulAPIManager = ConsulAPIManager(appName, activity.applicationContext)

    // The Consul service name of the content service (CCR) is read from resources.
    private val ccrServiceName = activity.getString(R.string.ccr_service_name)

    fun getScope(callback: ConsulServiceCallback) {
        consulAPIManager.getScope(reply("Scope") { callback.fetchedScope(it) })
    }

    fun getConsulTheme(callback: ConsulServiceCallback) {
        consulAPIManager.getTheme(reply("Theme") { callback.fetchedTheme(it) })
    }

    /**
     * Lists the content service instances tagged with the scope's env.
     */
    fun getCCR(callback: ConsulServiceCallback, env: String) {
        consulAPIManager.getCCR(ccrServiceName, env, reply("CCR") { callback.fetchedService(it) })
    }

    fun getConsulConfig(callback: ConsulServiceCallback) {
        consulAPIManager.getConfig(reply("Config") { callback.fetchedConfig(it) })
    }

    private fun <T> reply(name: String, fetched: (T) -> Unit): Callback<T> {
        return object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                val body = response.body()
                if (response.isSuccessful && body != null) {
                    fetched(body)
                } else {
                    Logger.getInstance().createFlurryLog(TAG, "Fetched $name unSuccessful: ${response.message()}")
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                Logger.getInstance().createFlurryLog(TAG, "Fetched $name failed: ${t.message}")
            }
        }
    }

    companion object {
        private const val TAG = "ConsulService"
    }
}
