/*
 * Gives subclasses a Retrofit client for a service whose host is found at runtime instead of being
 * fixed. A subclass supplies the API interface class and getServiceName, then calls getService.
 * getService tries three sources in order: the API cached on this instance, the hostname held in
 * the application-wide services map, and finally a registry lookup. The lookup is sent with a
 * token header, picks an address from the reply by environment tag, stores it in the map and
 * builds the API. The first two paths run the callback before returning, while the lookup runs it
 * later from Retrofit's callback. The lookup path stores only the hostname, so a later call on the
 * same instance builds from the map and then keeps the API.
 */
package com.obvotec.agylia.agylia.Service

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger
import com.facebook.stetho.okhttp3.StethoInterceptor

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * klass is the Retrofit interface that buildAPI turns into an implementation.
 */
abstract class DiscoverableService<API : Any>(protected val application: AgyliaApplication, private val klass: Class<API>) {
    protected abstract fun getServiceName(): String

    /**
     * Set only on the map path, and reused for every later getService call on this instance.
     */
    private var api: API? = null
    protected fun getService(callback: (API)-> Unit) {
        if (api != null) {
            callback(api!!)
            return
        }
        val serviceName = getServiceName()
        // application.services is keyed by service name and shared by all services, so a hostname
        // found by one instance spares others the registry request.
        if (application.services.containsKey(serviceName)) {
            api = buildAPI(application.services.get(serviceName)!!)
            callback(api!!)
            return
        }
        findService(object : Callback<ArrayList<DiscoverableServiceApi.ServiceResponse>> {
            override fun onResponse(call: Call<ArrayList<DiscoverableServiceApi.ServiceResponse>>, response: Response<ArrayList<DiscoverableServiceApi.ServiceResponse>>) {
                if (response.isSuccessful && !response.body().isNullOrEmpty()) {
                    val env = application.applicationScope?.getEnv()

                    // Prefer the address tagged with the current environment, otherwise the first one
                    var address = response.body()!![0].serviceAddress
                    // If several entries carry the env tag, the last one wins; if none do, the
                    // first is kept. An empty result is handled as an unsuccessful response.
                    for (service in response.body()!!) {
                        if (service.tags.contains(env)) {
                            address = service.serviceAddress
                        }
                    }
                    // Storing the address before building means later getService calls, from any
                    // instance, take the map path.
                    application.services.put(serviceName, address)
                    val serviceApi = buildAPI(application.services.get(serviceName)!!)
                    callback.invoke(serviceApi)
                } else {
                    // On an unsuccessful response or an empty result the callback is never invoked.
                    Logger.getInstance().createFlurryLog("DiscoverableServiceManager","Fetched Resources unSuccessful: " + response.message())

                }
            }

            override fun onFailure(call: Call<ArrayList<DiscoverableServiceApi.ServiceResponse>>, t: Throwable) {
                // As on an unsuccessful response, the failure is logged and the callback is never invoked.
                Logger.getInstance().createFlurryLog("DiscoverableServiceManager","Fetched Resources failed: " + t.message)
            }
        })
    }

    /**
     * The base URL ends in a slash because Retrofit requires one. The interceptor only logs
     * non-2xx responses with their URL and still returns them unchanged. Scalars is added before
     * Gson, so String and primitive bodies are handled as plain text and all other types go to
     * Gson.
     */
    private fun buildAPI(hostname: String) : API {
        val okHttpClient = OkHttpClient.Builder()
            .addNetworkInterceptor(StethoInterceptor())
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val request = chain.request()
                    val response = chain.proceed(request)
                    if (!response.isSuccessful) {
                        Logger.getInstance().createFlurryLog("DiscoverableService",
                                "Unsuccessful call to: ${request.url().toString()} ${response.message()}")
                    }
                    return response
                }
            })
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://${hostname}/")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClient)
            .build()
        return retrofit.create(klass)
    }

    /**
     * A new client is built on every lookup, with 60-second connect and read timeouts. The
     * returned Call lets a caller cancel the request, but the request is already enqueued here.
     */
    private fun findService( callback: Callback<ArrayList<DiscoverableServiceApi.ServiceResponse>>): Call<ArrayList<DiscoverableServiceApi.ServiceResponse>> {

        val okClient = OkHttpClient.Builder()
            .addNetworkInterceptor(StethoInterceptor())
            .addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
                    val request = chain.request()

                    // The interceptor runs once for each request, so the token name and the token
                    // itself are fetched again every time.
                    val tokenName = application.applicationContext.getString(R.string.aws_token_name)
                    // Build new request
                    var newRequest = request.newBuilder().apply {
                        header("X-Consul-Token", getBaseToken(tokenName)) //Add value for specified key
                    }.build()

                    return chain.proceed(newRequest)
                }
            })
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl("https://consul.registry.example")
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .client(okClient)
            .build()

        val service = retrofit.create(DiscoverableServiceApi::class.java)

        // enqueue sends the request on OkHttp's worker thread. That lets the blocking token fetch
        // inside the interceptor run off the calling thread.
        var call = service.findService(getServiceName())
        call.enqueue(callback)
        return call
    }


    @Throws(IOException::class)
    fun getBaseToken(tokenName: String): String {
        val url = URL("https://s3-eu-west-1.amazonaws.com/app-tokens/$tokenName")
        val reader = BufferedReader(InputStreamReader(url.openStream()))
        val token = reader.use { it.readText() }
        reader.close()
        return token
    }
}
