/*
 * Requests download URLs from a cloud content API for catalogue items, task evidence attachments
 * and plain attachments, and passes the results to a CloudContentCallback. Each method builds a
 * CloudContentRequest from a launch path, the application scope's host and an id. It then creates
 * a CloudContentAPIManager from the first appService entry and calls getDownloadUrl asynchronously
 * with a Retrofit Callback. A successful reply hands its ContentRequestResponse to the callback;
 * only fetchItemDownloadUrl also reports failures through downloadStopped. Every method throws if
 * the application scope is null or appService is empty.
 */
package com.obvotec.agylia.agylia.Service.CloudContent

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Util.Logger

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Keeps the application so each request reads the current scope and first appService entry when it
 * is made.
 */
class CloudContentService (application: AgyliaApplication){

    internal var application : AgyliaApplication = application

    // item: The CatalogueItem we're looking for the download URL of
    // CloudContentCallback: takes the URLs into another function for downloading & use
    fun fetchItemDownloadUrls(item: CatalogueItem, callback: CloudContentCallback?, courseDownload: Boolean){
        // TINCAN, SCORM and FILE types are resolved through their package or launch path
        val launch = if (item.type == CatalogueItem.TYPE_TINCAN
                || item.type == CatalogueItem.TYPE_SCORM
                || item.type == CatalogueItem.TYPE_FILE){
                // For all three of these types, SCORM included, any name containing .zip requests
                // package.zip; for example, course.zip gives package.zip, not the bridge path.
                if(item.name.contains(".zip")){
                    "package.zip"
                }
                else{
                    // SCORM items without a .zip name launch through the bridge page, with the
                    // launch path appended as a query value; for example, launchPath a/index.html
                    // gives .orbit/bridge/index.html?launch_path=a/index.html.
                    if(item.type == CatalogueItem.TYPE_SCORM){
                        ".orbit/bridge/index.html?launch_path=" + item.launchPath
                    }
                    else{
                        // Prefer the launch path, fall back to the original filename
                        if(item.launchPath!!.length > 0) {
                            // A null launchPath throws at the length check rather than falling
                            // back to the filename.
                            item.launchPath
                        }
                        else{
                            item.originalFilename
                        }
                    }
                }
        } else {
        // Otherwise, we use the filename
            item.originalFilename
        }

        // The item id is sent as the ref, and the host comes from the application scope, which
        // must be non-null.
        val request = CloudContentRequest(
                        "::1",
                        launch,
                        application.getApplicationScope()!!.getHost(),
                        item.id)

        // Built anew on each call from the first appService entry. Throws if that list is empty,
        // or if applicationScope is null.
        val apiManager = CloudContentAPIManager(application.appService.get(0).serviceAddress,
                application.appService.get(0).servicePort,
                application.applicationScope!!)

        // Make the call
        apiManager.getDownloadUrl(request, object: Callback<ContentRequestResponse> {
            // On a successful reply with an empty body, body()!! throws; a null callback silently
            // drops the result.
            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {
                // Failures and unsuccessful replies are logged and reported as downloadStopped.
                if (response.isSuccessful) {
                    if (callback != null) {
                        callback.foundItemDownloadUrl(item, response.body()!!)
                    }
                } else {
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())
                    callback?.downloadStopped()
                }
            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)
                callback?.downloadStopped()
            }
        })
    }

    /**
     * Uses the attachment filename as both the launch path and the url reported back, with id as
     * the ref. The host is read once, so the callback gets the same host the request used.
     */
    fun fetchTaskEvidenceURL(attachment: Attachment, id: String, callback: CloudContentCallback?){
        val url = attachment.filename
        val host = application.getApplicationScope()!!.getHost()
        val launch = attachment.filename

        val request = CloudContentRequest(
                "::1",
                launch,
                host,
                id)

        val apiManager = CloudContentAPIManager(application.appService.get(0).serviceAddress,
                application.appService.get(0).servicePort,
                application.applicationScope!!)

        // Make the call
        apiManager.getDownloadUrl(request, object: Callback<ContentRequestResponse> {
            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    if (callback != null) {
                        // launchUrl picks a random host from the response each time it is read, so
                        // a later read of the same body may give a different URL.
                        callback.foundTaskEvidenceURL(attachment, url, response.body()!!.launchUrl, host, response.body()!!)
                    }
                } else {
                    // Unlike fetchItemDownloadUrl, unsuccessful replies here are only logged and
                    // the callback is never told.
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())
                }
            }

            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)
            }
        })
    }

    /**
     * Requests a URL for the given attachment path with id as the ref. name is not sent; it is
     * only passed back so the callback can match the result.
     */
    fun fetchAttachmentURL(name: String, attachment: String, id: String, callback: CloudContentCallback?){
        val request = CloudContentRequest(
                "::1",
                attachment,
                application.getApplicationScope()!!.getHost(),
                id)

        val apiManager = CloudContentAPIManager(application.appService.get(0).serviceAddress,
                application.appService.get(0).servicePort,
                application.applicationScope!!)

        // Make the call
        apiManager.getDownloadUrl(request, object: Callback<ContentRequestResponse> {
            override fun onResponse(call: Call<ContentRequestResponse>, response: Response<ContentRequestResponse>) {
                if (response.isSuccessful) {
                    if (callback != null) {
                        callback.foundAttachmentDownloadUrl(name, response.body()!!.launchUrl, response.body()!!)
                    }
                } else {
                    Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + response.message())
                }
            }

            // Network or conversion failures are only logged, and no callback method is invoked.
            override fun onFailure(call: Call<ContentRequestResponse>, t: Throwable) {
                Logger.getInstance().createFlurryLog("CloudContentService", "GetDownloadUrl unSuccessful: " + t.message)
            }
        })
    }
}
