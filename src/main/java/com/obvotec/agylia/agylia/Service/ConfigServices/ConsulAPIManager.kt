/*
 * Fetches Consul data for one app without blocking the caller. Each public getter creates a
 * ConsulAPI from the shared Retrofit, enqueues the call with the caller's Callback and returns the
 * Call, which callers may cancel. Constructing a manager builds that Retrofit in init. Its OkHttp
 * client has an interceptor that fetches a token over HTTP before every request and sets it as
 * X-Consul-Token. The Retrofit lives in the companion object, so each new manager replaces it for
 * all instances. The theme, config and scope getters use appName for their key paths.
 */
package com.obvotec.agylia.agylia.Service.ConfigServices

import android.content.Context

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService
import com.obvotec.agylia.agylia.R

import java.io.IOException
import java.net.URL

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ConsulAPIManager(var appName: String,
                       var context : Context) {

    /**
     * Unlike the appName-keyed getters, service and tag come from the caller, and the tag value is
     * sent as the tasks query parameter.
     */
    fun getTaskService(service: String, tag: String,
                      callback: Callback<TaskService>): Call<TaskService> {
        val consulAPI = retrofit.create(ConsulAPI::class.java)
        val call = consulAPI.getTaskServices(service, tag)
        call.enqueue(callback)
        return call
    }

    fun getCCR(service: String, tag: String,
                      callback: Callback<List<ApplicationService>>): Call<List<ApplicationService>> {
        val consulAPI = retrofit.create(ConsulAPI::class.java)
        val call = consulAPI.getServices(service, tag)
        call.enqueue(callback)
        return call
    }

    fun getTheme(callback: Callback<ApplicationTheme>): Call<ApplicationTheme>  {
      val consulAPI = retrofit.create(ConsulAPI::class.java)

      val call = consulAPI.getTheme(appName)
      call.enqueue(callback)
      return call

    }

  fun getConfig(callback: Callback<ApplicationConfig>): Call<ApplicationConfig>  {
    val consulAPI = retrofit.create(ConsulAPI::class.java)

    val call = consulAPI.getConfig(appName)
    call.enqueue(callback)
    return call

  }

  fun getScope(callback: Callback<ApplicationScope>): Call<ApplicationScope>  {
    val consulAPI = retrofit.create(ConsulAPI::class.java)

    val call = consulAPI.getScope(appName)
    call.enqueue(callback)
    return call

  }


    // Fetches the Consul token and attaches it to every request
    inner class AddHeaderInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            // The token name comes from a string resource and is resolved through the manager's
            // context on every request. getBaseToken then runs on OkHttp's worker thread, and any
            // IOException it throws fails that request.
            val tokenRef = context.getString(R.string.aws_token_name)
            val request = chain.request().newBuilder().header("X-Consul-Token", getBaseToken(tokenRef)).build()
            return chain.proceed(request)
        }
    }

    companion object {
        private val BASE_URL = "https://consul.backbone.example"
        lateinit var retrofit: Retrofit
    }

    init {
        val httpClient = OkHttpClient.Builder()
        httpClient.addInterceptor(AddHeaderInterceptor())
        httpClient.build()

        val okHttpClient = httpClient.build()

        retrofit = Retrofit.Builder().baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)
                .build()
    }

    /**
     * Appends tokenName to a fixed base address and returns the whole response body as text,
     * exactly as read. use closes the reader even when reading throws.
     */
    @Throws(IOException::class)
    fun getBaseToken(tokenName : String): String {
        return URL("https://s3-eu-west-1.amazonaws.com/app-tokens/" + tokenName).openStream().bufferedReader().use { it.readText() }
    }

}
