/*
 * Wraps the Retrofit client for postcode lookups. The constructor builds the HTTP client and the
 * Retrofit instance once. Each lookup method then creates the API proxy, builds its call and
 * enqueues it, so the response arrives later through the caller's Callback rather than as a return
 * value.
 */
package com.obvotec.agylia.agylia.Service.PostcodeService

import android.app.Activity
import android.util.Log

import okhttp3.OkHttpClient

import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class PostcodeService {
    var activity: Activity? = null
    var client: OkHttpClient
    var retrofit : Retrofit


    init {
        val builder = OkHttpClient.Builder()
        builder.build()
        client  = builder.build()


        retrofit = Retrofit.Builder()
                .baseUrl("http://api.postcodes.io")
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .client(client)
                .build()
    }

    fun getPostcodeInfo(postcode:String, callback: Callback<PostcodeResult>){
        Log.v("POOSTCODE","getPostcodeInfo")
        val postcodeClient = retrofit.create(PostcodeAPI::class.java)
        val call = postcodeClient.lookUpPostcode(postcode)

        // enqueue returns at once; on Android, Retrofit delivers the callback on the main thread.
        call.enqueue(callback)
    }

    fun getPostcodeFromLatLong(lon:String, lat:String, callback: Callback<LatLonResult>){
        val postcodeClient = retrofit.create(PostcodeAPI::class.java)
        val call = postcodeClient.lookUpLatLon(lon,lat)

        call.enqueue(callback)
    }



}
