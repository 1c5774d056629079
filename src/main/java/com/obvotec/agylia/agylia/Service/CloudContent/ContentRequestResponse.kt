package com.obvotec.agylia.agylia.Service.CloudContent

import android.net.Uri

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem

import java.util.Random

/**
 * A POJO design to capture the response from the content request API. This will be sent
 * back in the callback of [foundItemDownloadUrl][CloudContentCallback.foundItemDownloadUrl]. This way
 * the objects that  implement the callback, can get the download URL from this object.
 *
 */

class ContentRequestResponse{
    var ref: String = ""

    var region: String = ""

    /**
     * Must be set and non-empty before any URL getter is read, or that read throws.
     */
    lateinit var hosts:Array<String>

    var launch: String = ""

    var token: String = ""

    // Randomly select a host to get content from
    private val urlBase: String
        get() {
            // A new host is chosen on each read, so two reads may give different hosts.
            val randomizer = Random()
            return "https://" + hosts[randomizer.nextInt(hosts.size)]
        }

    private val queryString: String
        get() = "?access_token=" + token + "&bypass_rewrite=false"

    val launchUrl: String
        get() {
            return urlBase +
                    launch +
                    queryString
        }

    fun getPackageUrl(item: CatalogueItem): String {
        var url = launch
        // Undoes the SCORM bridge form. For example,
        // ".orbit/bridge/index.html?launch_path=a/index.html" with launch path "a/index.html"
        // becomes "package.zip".
        if (item.type == "tincan" || item.type == "scorm") {
            url = launch.replace(".orbit/bridge/index.html?launch_path=","")
            url = url.replace(item.launchPath!!, "package.zip")
        }
        return urlBase +
                url +
                queryString
    }

    fun getCourseUrl(item: CatalogueItem): String {
        // The Uri builder encodes the token, unlike queryString, and bypass_rewrite is not added
        // here.
        val builtUri = Uri.parse(urlBase +
                launch).buildUpon()
        builtUri.appendQueryParameter("access_token", token)
                .build()
        return builtUri.toString()
    }
}
