/*
 * Deletes a file or folder off the main thread, then updates whichever object was passed with it.
 * An adaptor is refreshed, a landing fragment is told, or a catalogue item has its download state
 * reset and a status broadcast sent.
 */
package com.obvotec.agylia.agylia.Util

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.CurriculumItemAdaptor
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.FileLandingFragment

import java.io.File

class DeleteFileTask(private val context: Context) : AsyncTask<Any, Any, Any>() {
    override fun onPostExecute(result: Any) {
        super.onPostExecute(result)

        if (result is CurriculumItemAdaptor) {
            result.notifyDataSetChanged()
        }
        if (result is FileLandingFragment) {
            result.handleItemDeleted()
        }
        if (result is CatalogueItem) {
            // The state is committed before the broadcast, so receivers reading the item see
            // DEFAULT; progress is sent as -1.
            result.realm.beginTransaction()
            result.downloadState = DownloadState.DEFAULT.toString()
            result.realm.commitTransaction()
            Log.i(TAG, "onPostExecute: sending deleted notification for: " + result.name!!)
            val intent = Intent()
            intent.action = DownloadManager.ItemStatusIntentAction
            intent.putExtra("id", result.id)
            intent.putExtra("progress", -1)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    override fun doInBackground(vararg objects: Any?): Any? {
        // Expects the path first and the object to update second; fewer than two arguments throw.
        val path = objects[0] as String
        val file = File(path)

        if (file.exists()) {
            FileUtil.deleteRecursive(file)
        }

        return objects[1]
    }

    companion object {
        private val TAG = "DeleteFileTask"
    }
}
