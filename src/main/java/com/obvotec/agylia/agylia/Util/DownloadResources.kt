/*
 * Downloads one file over HTTP on a background thread. doInBackground writes it to app-private
 * storage in 4096-byte chunks and publishes percent progress. It records the file name in
 * filename, which onPostExecute then uses to find the zip under filesDir.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask
import android.os.PowerManager

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.StartUpActivity.StartupController

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads sUrl[0] into the private file sUrl[1], then unzips it into filesDir and moves to the
 * start activity, also when the download or the unzip fails. A null result means success; any
 * other result is an error message.
 */
class DownloadResources(private val activity: BaseActivity, private val controller : StartupController) : AsyncTask<String, Int, String>() {

    private var mWakeLock: PowerManager.WakeLock? = null
    /**
     * This is set on the background thread before writing starts and is read later by
     * onPostExecute on the main thread.
     */
    internal var filename = ""

    override fun doInBackground(vararg sUrl: String): String? {
        var input: InputStream? = null
        var output: OutputStream? = null
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sUrl[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            // Any status other than 200, including redirects, ends the task with an error message
            // before any file is opened.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.responseCode + " " + connection.responseMessage
            }

            // This is -1 when the server sends no length; progress is then never published.
            val fileLength = connection.contentLength

            // download the file
            input = connection.inputStream
            filename = sUrl[1]
            output = activity.openFileOutput(sUrl[1], Context.MODE_PRIVATE)

            val data = ByteArray(4096)
            var total: Long = 0
            var count: Int
            count = input.read(data)
            while (count != -1) {
                // stop early if the task was cancelled
                if (isCancelled) {
                    input.close()
                    // When a task is cancelled, AsyncTask calls onCancelled instead of
                    // onPostExecute, so neither the unzip nor goToStartActivity runs.
                    return null
                }
                total += count

                // publishing the progress....
                if (fileLength > 0) {
                    // Multiplying before dividing, in Long, keeps the value exact. For example,
                    // 2048 of 8192 bytes gives 204800 / 8192 = 25.
                    val percent = (total * 100 / fileLength).toInt()
                    publishProgress(percent)
                }
                output.write(data, 0, count)

                if (isCancelled) {
                    return null
                }
                count = input.read(data)
            }
        } catch (e: Exception) {
            // Any failure, including a bad URL or a write error, becomes the result text, so
            // onPostExecute skips the unzip.
            return e.toString()
        } finally {
            // Each close is guarded separately, so one failing does not stop the other or the
            // disconnect.
            try {
                output?.close()
            } catch (ignored: IOException) {
            }

            try {
                input?.close()
            } catch (ignored: IOException) {
            }

            connection?.disconnect()
        }
        return null
    }

    override fun onPreExecute() {
        super.onPreExecute()
    }

    override fun onPostExecute(result: String?) {
        if (result == null)
            try {
                val dest = activity.filesDir.absolutePath
                // This rebuilds the path that openFileOutput wrote to, because private files live
                // directly under filesDir.
                val zipFile = activity.filesDir.absolutePath + "/" + filename
                UnzipUtil.unzip(zipFile, dest)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        // This runs after a successful unzip, after a failed unzip, and after a download error
        // alike.
        controller.goToStartActivity()
    }
}
