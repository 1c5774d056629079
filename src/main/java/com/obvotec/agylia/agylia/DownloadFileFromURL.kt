/*
 * Background task that downloads one URL into a file of the given name in the activity's private
 * files directory, sending the given cookie with the request. doInBackground streams the body in 1
 * KB chunks, publishing a percentage after each chunk, and returns null on success or the
 * exception text on failure. The progress and completion callbacks are empty, so callers see only
 * the written file.
 */
package com.obvotec.agylia.agylia

import android.os.AsyncTask
import android.util.Log

import com.obvotec.agylia.agylia.Tincan.TincanContentActivity

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

class DownloadFileFromURL(var tincanContentActivity: TincanContentActivity, var cookie: String, var filename: String) : AsyncTask<String, String, String>() {
    var url: URL? = null
    /**
     * Before starting background thread
     */
    override fun onPreExecute() {
        super.onPreExecute()
    }

    /**
     * Downloading file in background thread
     */
    override fun doInBackground(vararg urls: String): String? {
        
        try {
            // Only the first argument passed to execute is used.
            url = URL(urls[0])
            val connection = url!!.openConnection()

            // The cookie string is sent exactly as the caller supplied it.
            connection.setRequestProperty("cookie", cookie)

            connection.setRequestProperty("User-Agent", "")

            connection.connect()
            // used to report a 0-100% progress
            val lengthOfFile = connection.contentLength
            // download the file
            val input = BufferedInputStream(connection.inputStream, 8192)
            // Output stream
            val output = FileOutputStream(File(tincanContentActivity.getFilesDir(), filename))
            val data = ByteArray(1024)

            var total: Long = 0

            var count = input.read(data)
            while (count != -1) {
                total += count.toLong()
                // publishing the progress....
                // After this onProgressUpdate will be called
                publishProgress("" + (total * 100 / lengthOfFile).toInt())

                // writing data to file
                output.write(data, 0, count)
                count = input.read(data)
            }

            // flushing output
            output.flush()

            // closing streams
            output.close()
            input.close()

        } catch (e: Exception) {
            Log.e("Error: ", e.message)
            // The exception is returned as text rather than thrown, so AsyncTask hands it to
            // onPostExecute.
            return e.toString()
        }

        return null
    }

    override fun onProgressUpdate(vararg progress: String) {
    }

    override fun onPostExecute(result: String?) {

    }
}
