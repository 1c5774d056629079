/*
 * Downloads one catalogue item over HTTP on a background thread, writes it to a local file and,
 * when it is a ZIP archive, extracts it into the item's download folder. onPreExecute takes a
 * partial wake lock. doInBackground streams the body and publishes percentages. onProgressUpdate
 * forwards changed percentages to the DownloadManager. onPostExecute or onCancelled then releases
 * the lock and sets the final state. Only onPostExecute hands the task back through
 * completeDownloadTask.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager
import android.util.Log
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * The context must be non-null at construction, because downloadFolder is resolved from it
 * straight away. onPostExecute clears the context after the task finishes.
 */
class DownloadItemTask(private var context: Context?, val catalogueItem: CatalogueItem, private val downloadManager: DownloadManager): AsyncTask<String, Int, String?>() {

    private var downloadState: DownloadState = DownloadState.QUEUED
    private var mWakeLock: PowerManager.WakeLock? = null
    private var itemUrl: String? = null
    private var downloadPath: String? = null
    /**
     * Starts at -1, which no percentage can equal, so the first progress update is always
     * forwarded.
     */
    private var lastStatus: Int = -1
    private val itemId = catalogueItem.id
    private val downloadFolder = catalogueItem.getDownloadFolder(context!!)
    private var needsUnzip: Boolean = false
    internal var connection: HttpURLConnection? = null

    override fun doInBackground(vararg params: String): String? {
        downloadState = DownloadState.DOWNLOADING
        var input: InputStream? = null
        var output: FileOutputStream? = null
        // Expects two arguments: params[0] is the source URL and params[1] is the local file path
        // to write.
        itemUrl = params[0]
        downloadPath = params[1]
        // Archives are detected by ".zip" anywhere in the URL. This both scales the progress and
        // triggers extraction after the download.
        needsUnzip = itemUrl!!.contains(".zip")

        // Ensure folder exists
        val folder = File(downloadPath)
        // mkdirs creates the whole path, including its last part, as directories. The delete below
        // then removes only that last part, so the parent folders remain and the name is free for
        // the output file.
        folder.mkdirs()
        // Clear any partial downloads before proceeding.
        if (folder.exists())
            folder.delete()

        try {
            val url = URL(itemUrl)
            connection = url.openConnection() as HttpURLConnection
            connection!!.connect()

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection!!.responseCode != HttpURLConnection.HTTP_OK) {
                // A non-null result makes onPostExecute reset the item to DEFAULT with 0 progress.
                return "Server returned HTTP " + connection!!.responseCode +
                        " " + connection!!.responseMessage
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            val fileLength = connection!!.contentLength

            input = connection!!.inputStream
            output = FileOutputStream(folder)

            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int = input.read(data)
            while (count != -1) {
                // stop if the task was cancelled
                if (isCancelled) {
                    input.close()
                    // Returning here after cancellation is harmless, because AsyncTask calls
                    // onCancelled instead of onPostExecute for a cancelled task.
                    return null
                }
                total += count.toLong()

                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    // For example, 2048 bytes read of 8192 publishes 25. total is a Long, so
                    // multiplying by 100 does not overflow on large files.
                    publishProgress((total * 100 / fileLength).toInt())
                output.write(data, 0, count)

                if (isCancelled)
                    break
                else
                    count = input.read(data)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error extracting ZIP", e)
            // Any exception while connecting or streaming becomes the error string, so the item is
            // reported as failed.
            return e.toString()
        } finally {
            try {
                if (output != null)
                    output.close()

                if (input != null)
                    input.close()
            } catch (ignored: IOException) {
            }

            // Runs on every exit path, including the early returns for a bad status or a
            // cancellation.
            connection?.disconnect()
        }

        // Extraction also runs when the local path contains ".zip", even if the URL does not.
        if (needsUnzip || folder.path.contains(".zip")) {
            try {
                unzip(downloadPath, downloadFolder)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        // unzip logs its own errors instead of throwing them, so this point is reached and the
        // item is reported DOWNLOADED even if extraction stopped early.
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
        // take CPU lock to keep the CPU running while downloading
        val pm = context!!.getSystemService(Context.POWER_SERVICE) as PowerManager
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                javaClass.name)
        mWakeLock!!.acquire()
    }

    override fun onProgressUpdate(vararg values: Int?) {
        super.onProgressUpdate(*values)
        // Updates still queued when the task is stopped would set the item back to DOWNLOADING.
        if (isCancelled) return

        var newStatus = values[0]
        if(needsUnzip)
            // For archives, a download at 50% is shown as 45. A finished download therefore stays
            // at 90 until onPostExecute reports 100.
            newStatus = (newStatus!! * 0.9f).toInt()
        // Many chunks map to the same percentage, so only changes are sent to the DownloadManager.
        if(lastStatus != newStatus){
            downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADING, newStatus!!)
            lastStatus = newStatus
        }
    }

    override fun onPostExecute(result: String?) {
        mWakeLock!!.release()
        if (result != null) {
            downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DEFAULT, 0)
        } else {
            downloadManager.updateDownloadProgress(catalogueItem, DownloadState.DOWNLOADED, 100)
        }
        // Called after the final state is reported, so the manager sees DOWNLOADED or DEFAULT
        // before the task is handed back.
        downloadManager.completeDownloadTask(this)
        context = null
    }

    override fun onCancelled() {
        super.onCancelled()
        // onPostExecute does not run for a cancelled task, so the CPU lock is released here.
        mWakeLock?.release()
        // The partial file is deleted only if a connection was already opened. A task cancelled
        // before connecting leaves the path untouched.
        if (connection != null) {
            connection!!.disconnect()
            val downloadingFile = File(downloadPath)
            if (downloadingFile.exists())
                downloadingFile.delete()
        }
    }

    @Throws(IOException::class)
    private fun unzip(zipFile: String?, targetDirectory: String) {
        var zis: ZipInputStream? = null
        try {
            zis = ZipInputStream(
                    BufferedInputStream(FileInputStream(zipFile)))
            var ze: ZipEntry?
            val buffer = ByteArray(8192)
            // The target folder is made canonical so that entry paths can be compared against it
            // as plain strings.
            val targetDir = File(targetDirectory).canonicalFile
            ze = zis.nextEntry
            while (ze != null) {
                val file = File(targetDirectory, ze.name)
                val canonicalPath = file.canonicalPath
                // For example, with target /a/b, an entry named "../c" resolves to /a/c. That path
                // is neither /a/b nor under /a/b/, so it is rejected.
                if (canonicalPath != targetDir.path &&
                        !canonicalPath.startsWith(targetDir.path + File.separator))
                    throw IOException("Zip entry outside of target directory: " + ze.name)
                // The parent directory of a file entry is created too, since archives need not
                // list directory entries before the files inside them.
                val dir = if (ze.isDirectory) file else file.parentFile
                if (!dir.isDirectory && !dir.mkdirs())
                    throw FileNotFoundException("Failed to ensure directory: " +
                            dir.absolutePath)
                if (ze.isDirectory) {
                    ze = zis.nextEntry
                    continue
                }
                val fout = FileOutputStream(file)
                try {
                    var count: Int = zis.read(buffer)
                    while (count != -1) {
                        fout.write(buffer, 0, count)
                        count = zis.read(buffer)
                    }
                } finally {
                    fout.close()
                }
                ze = zis.nextEntry
            }
        } catch (e: Exception) {
            // Every error, including a rejected entry, ends the extraction here. Files already
            // written stay on disk.
            Log.e(TAG, "unzip: Error extracting item", e)
        } finally {
            Log.i(TAG, "unzip: Unzip completed")
            zis?.close()
        }
    }

    companion object {
        private val TAG = "DownloadItemTask"
    }
}
