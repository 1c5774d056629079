/*
 * Queues catalogue items for download and runs them one at a time. addDownloadTask puts a
 * DownloadItemTask into the shared downloadTasks vector, and startNextDownload takes the task at
 * index 0 whenever currentCount is below 1. Starting a task first fetches the item's URLs from
 * CloudContentService, then executes the task with the package URL and the item's download
 * location. completeDownloadTask, stopDownload and removeDownload release the slot and start the
 * next task. Every state change goes through updateDownloadProgress, which writes the state to the
 * item in realm and sends a local broadcast.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.Data.Download.ItemDownload
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse

import java.util.Vector

class DownloadManager(private val application: AgyliaApplication) {

    val app: AgyliaApplication

    private val maxSize = 2

    private val cloudContentService: CloudContentService
    /**
     * Number of tasks holding the single run slot: startNextDownload raises it, and removeDownload
     * and removeDownloadTask lower it.
     */
    private var currentCount = 0

    /**
     * Queue order matters: index 0 is the task that is running or starts next; addDownloadTask and
     * stopDownload lock on this vector.
     */
    val downloadTasks: Vector<DownloadItemTask>

    init {
        app = application
        cloudContentService = CloudContentService(application)
        downloadTasks = Vector()
    }

    fun addDownloadTask(item: CatalogueItem, prioritise: Boolean) {
        // Items that cannot be downloaded are only logged: nothing is queued or broadcast.
        if (item.canDownload() == false) {
            Log.w(TAG, "addDownloadTask: attempt to download item " + item.name + " with ID: " + item.id + " of type " + item.type)
            return
        }

        synchronized(downloadTasks) {
            for (downloadItemTask in downloadTasks) {
                // Duplicates are matched by object identity, so another CatalogueItem instance
                // with the same id is queued again; stopDownload matches by id instead.
                if (downloadItemTask.catalogueItem === item) {
                    return
                }
            }

            val downloadTask = DownloadItemTask(application.applicationContext, item, this)

            // A prioritised task goes to the front, so it is the next one picked once the slot is
            // free.
            if (prioritise) {
                downloadTasks.add(0, downloadTask)
            } else {
                downloadTasks.add(downloadTask)
            }
            // QUEUED is written first; the startNextDownload call below may move the item straight
            // on to PROCESSING.
            updateDownloadProgress(item, DownloadState.QUEUED, 0)

            Log.i(TAG, "addDownloadTask: queued item " + item.name + " with ID: " + item.id + " for download")
        }
        startNextDownload()
    }

    fun stopDownload(item: CatalogueItem) {
        synchronized(downloadTasks) {
            // Iterate over a copy, removeDownload modifies the vector
            for (downloadTask in ArrayList(downloadTasks)) {
                if (downloadTask.catalogueItem.id == item.id) {
                    removeDownload(downloadTask)
                }
            }
        }

        // The item is reset to DEFAULT even if no task for it was found.
        item.realm.beginTransaction()
        item.downloadState = DownloadState.DEFAULT.toString()
        item.realm.commitTransaction()
        // A stopped running download frees the slot for the next queued one.
        startNextDownload()
    }

    fun CancelAllDownloads() {
        for (downloadTask in downloadTasks) {
            downloadTask.cancel(true)
        }
        downloadTasks.clear()
        // All tasks are dropped, so the slot count goes back to zero.
        currentCount = 0
    }

    fun completeDownloadTask(downloadTask: DownloadItemTask) {
        // A task already removed (stopped or cancelled) is ignored, so no download record is
        // stored and the slot is not freed twice.
        if (downloadTasks.contains(downloadTask) == false) {
            return
        }
        val itemDownload = ItemDownload()
        itemDownload.itemId = downloadTask.catalogueItem.id
        itemDownload.contentVersion = downloadTask.catalogueItem.contentVersion
        app.realmDB.storeItemDownload(itemDownload)
        // Stop the async Task
        downloadTask.cancel(true)
        removeDownloadTask(downloadTask)
        startNextDownload()
    }

    fun removeDownloadTask(downloadItemTask: DownloadItemTask) {
        downloadItemTask.cancel(true)
        downloadTasks.remove(downloadItemTask)
        // Unlike removeDownload, this always frees the slot, whatever the item's state.
        currentCount--
    }

    fun removeDownload(downloadItemTask: DownloadItemTask) {
        // Only the running download (processing or downloading, not queued) holds the slot.
        if (downloadItemTask.catalogueItem.getDownloadStateEnum() != DownloadState.QUEUED) currentCount--
        downloadItemTask.cancel(true)
        downloadTasks.remove(downloadItemTask)
    }

    private fun startNextDownload() {
        // The limit is one running download: for example, with one running, currentCount is 1 and
        // new tasks just wait.
        if (currentCount < 1 && downloadTasks.size > 0) {
            // The slot is claimed before the status check below.
            currentCount += 1

            val task = downloadTasks[0]
            val existingTaskStatus = task.status
            // An AsyncTask can be executed only once, so a task that is already running or
            // finished is not started again.
            if (existingTaskStatus != AsyncTask.Status.PENDING) {
                return
            }

            // Fetch the download URL for this content.
            val catalogueItem = task.catalogueItem
            updateDownloadProgress(catalogueItem, DownloadState.PROCESSING, 0)

            cloudContentService.fetchItemDownloadUrls(catalogueItem, object : CloudContentCallback {

                override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {}

                override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {
                    TODO("Not yet implemented")
                }

                override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
                    // Cancelled (stopDownload) while the URL was fetched: nothing to start.
                    if (task.isCancelled) return
                    updateDownloadProgress(item, DownloadState.DOWNLOADING, 0)

                    // The task's two parameters are the package URL and the item's local download
                    // location.
                    task.execute(requestResponse.getPackageUrl(item), item.getDownloadLocation(application.getApplicationContext()))
                }

                override fun publishProgress(progress: Int) {

                }

                // The URL could not be had: the item goes back to DEFAULT and the next one starts.
                override fun downloadStopped() {
                    // Cancelled (stopDownload, CancelAllDownloads) meanwhile: its slot is already freed.
                    if (task.isCancelled) return
                    removeDownload(task)
                    updateDownloadProgress(catalogueItem, DownloadState.DEFAULT, 0)
                    startNextDownload()
                }

            }, true)

        }
    }

    /**
     * The intent carries only id and progress, while the state itself goes only to realm. Adding
     * an item to an empty queue, for example, sends two broadcasts with progress 0: one after
     * QUEUED is stored and one after PROCESSING.
     */
    fun updateDownloadProgress(item: CatalogueItem, downloadState: DownloadState, progress: Int) {
        Log.i(TAG, "onProgressUpdate: Sending progress update for content " + item.name + " ID: " + item.id + " progress: " + progress)

        val intent = Intent()
        intent.action = ItemStatusIntentAction
        intent.putExtra("id", item.id)
        intent.putExtra("progress", progress)

        // Store the new download state in the realm db
        item.realm.beginTransaction()
        item.downloadState = downloadState.toString()
        item.realm.commitTransaction()

        // Every call persists the state and is broadcast, so the download screen's bar follows it.
        LocalBroadcastManager.getInstance(application.getApplicationContext()).sendBroadcast(intent)
    }

    companion object {
        val ItemStatusIntentAction = "com.agylia.action.ITEM_STATUS_UPDATE"
        val TAG = "DownloadManager"
    }

}
