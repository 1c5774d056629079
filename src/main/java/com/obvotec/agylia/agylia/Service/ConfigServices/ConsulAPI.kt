/*
 * Declares the Retrofit endpoints that read per-app theme, settings and scope values from a Consul
 * key/value store and look up catalog service entries. Retrofit fills each {app} or {service}
 * placeholder from the matching @Path argument. ConsulAPIManager builds the implementation and
 * enqueues every call.
 */
package com.obvotec.agylia.agylia.Service.ConfigServices

import com.obvotec.agylia.agylia.Data.Application.ApplicationConfig
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.Data.Application.ApplicationService
import com.obvotec.agylia.agylia.Data.Application.ApplicationTheme
import com.obvotec.agylia.agylia.Data.TaskService

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

interface ConsulAPI {

  /**
   * Because raw=true is part of the path, Consul returns the key's stored value itself as the
   * body, and Gson parses it straight into ApplicationTheme.
   */
  @GET("/v1/kv/app/{app}/theme?raw=true")
  @Headers("Accept: application/json", "X-Consul-Token: {signature}")
  fun getTheme(@Path("app") app: String): Call<ApplicationTheme>

  /**
   * The tag becomes a query string, so service "x" with tag "y" requests
   * /v1/catalog/service/x?tag=y.
   */
  @GET("/v1/catalog/service/{service}")
  @Headers("Accept: application/json", "X-Consul-Token: {signature}")
  fun getServices(@Path("service") service: String, @Query("tag") tag: String): Call<List<ApplicationService>>

  @GET("/v1/catalog/service/{service}")
  fun getTaskServices(@Path("service") service: String, @Query("tasks") tag: String): Call<TaskService>

  @GET("/v1/kv/app/{app}/settings?raw=true")
  @Headers("Accept: application/json", "X-Consul-Token: {signature}")
  fun getConfig(@Path("app") app: String): Call<ApplicationConfig>

  @GET("/v1/kv/app/{app}/scope?raw=true")
  @Headers("Accept: application/json", "X-Consul-Token: {signature}")
  fun getScope(@Path("app") app: String): Call<ApplicationScope>

}
