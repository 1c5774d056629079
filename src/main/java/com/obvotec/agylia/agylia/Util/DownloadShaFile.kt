package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.os.AsyncTask

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.StartUpActivity.StartupController

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads the resource pack's .sha file from sUrl[0] (sUrl[1] is the content ref) and compares
 * it with the one saved at the path stored under RESOURCESSHA. A changed or first SHA is saved
 * in filesDir under the URL's file name and handed to downloadedResourcesSha, which downloads the
 * pack. An unchanged SHA goes straight to the start activity. A failed download hands on null.
 */
class DownloadShaFile(private val activity: BaseActivity, private val controller: StartupController) : AsyncTask<String, Int, String>() {

    private var changed = true

    override fun doInBackground(vararg sUrl: String): String? {
        var connection: HttpURLConnection? = null
        try {
            val url = URL(sUrl[0])
            connection = url.openConnection() as HttpURLConnection
            connection.connect()

            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                Logger.getInstance().createFlurryLog("DownloadShaFile", "${sUrl[1]} sha: Server returned HTTP ${connection.responseCode} ${connection.responseMessage}")
                return null
            }

            val sha = connection.inputStream.bufferedReader().use { it.readText() }
            val file = File(activity.filesDir, File(url.path).name)
            val previous = activity.getPreferences(Context.MODE_PRIVATE).getString("RESOURCESSHA", null)
            changed = !(previous == file.absolutePath && file.exists() && file.readText() == sha)
            if (changed) {
                file.writeText(sha)
            }
            return file.name
        } catch (e: Exception) {
            Logger.getInstance().createFlurryLog("DownloadShaFile", "${sUrl[1]} sha failed: $e")
            return null
        } finally {
            connection?.disconnect()
        }
    }

    override fun onPostExecute(result: String?) {
        if (result != null && !changed) {
            controller.goToStartActivity()
        } else {
            controller.downloadedResourcesSha(result)
        }
    }
}
