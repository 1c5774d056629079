/*
 * Shows download progress for one catalogue item, which is looked up by the id passed in the
 * fragment's arguments. newInstance stores the id, onCreateView resolves it to an item from the
 * activity's Realm database, and onViewCreated shows the name, tints the bar with the theme's
 * primary colour and wires cancel to stop the download and go back. Between onStart and onStop a
 * local broadcast receiver forwards progress for this item to updateProgress. updateProgress
 * navigates back once when the download reaches 100, flagging the activity to open the item.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.obvotec.agylia.agylia.Util.DownloadManager

class DownloadItemFragment: Fragment() {

    companion object {
        val ITEM_KEY = "catalogueItemId"

        /**
         * The id is stored under ITEM_KEY and read back with the same key in onCreateView.
         */
        fun newInstance(itemId: String): DownloadItemFragment {
            val fragment = DownloadItemFragment()

            val args = Bundle()
            args.putSerializable(DownloadItemFragment.ITEM_KEY, itemId)

            fragment.setArguments(args)

            return fragment
        }
    }

    internal lateinit var progressUpdateReceiver: BroadcastReceiver
    internal lateinit var progressBar: ProgressBar
    /**
     * Null until onCreateView resolves it; the code after that uses `!!`, so a missing item
     * throws.
     */
    internal var item: CatalogueItem? = null
    internal var completed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.downloading_content_layout, container, false)

        val itemId = (arguments!!.getSerializable(DownloadItemFragment.ITEM_KEY)) as String

        item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(itemId)


        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val cancelButton = view.findViewById<TextView>(R.id.cancel_btn)
        val itemText = view.findViewById<TextView>(R.id.downloading_txt)
        progressBar = view.findViewById<ProgressBar>(R.id.progressBar)


        val appTheme = (activity as BaseActivity).agyliaApplication.getAppTheme()
        val primaryColor = appTheme?.primaryColor

        itemText.setText(item!!.name)

        // Throws if the app theme or its primary colour is missing.
        progressBar.progressDrawable.setColorFilter(ColorParsing.ParseRGBA(primaryColor!!),
                PorterDuff.Mode.SRC_IN);

        // The download is stopped before navigating back, and needsToOpen is not set, so only the
        // back navigation happens.
        cancelButton.setOnClickListener {
            (activity as BaseActivity).agyliaApplication.downloadManager.stopDownload(item!!)
            (activity as BaseActivity).onBackPressed()
        }


    }

    override fun onStart() {
        super.onStart()

        // A new receiver is created on each start and unregistered in onStop, so it only gets
        // broadcasts while the fragment is started.
        progressUpdateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val id = intent.getStringExtra("id")
                // Ids are compared ignoring case, and a broadcast with no id never matches.
                if (id.equals(item!!.id!!, ignoreCase = true)) {
                    // A broadcast without a progress extra resets the bar to 0.
                    val progress = intent.getIntExtra("progress", 0)
                    updateProgress(progress)
                }
            }

        }

        // Get broadcasts from download manager about current status of items
        var downloadStatusIntentFilter = IntentFilter()
        downloadStatusIntentFilter.addAction(DownloadManager.ItemStatusIntentAction)
        LocalBroadcastManager.getInstance(context!!).registerReceiver(progressUpdateReceiver, downloadStatusIntentFilter)

        // Reset on each start so that progress reaching 100 after the fragment returns can
        // navigate back again.
        completed = false
    }

    override fun onStop() {
        super.onStop()

        LocalBroadcastManager.getInstance(context!!).unregisterReceiver(progressUpdateReceiver)
    }

    fun updateProgress(percent: Int) {
        progressBar.progress = percent
        // The completed flag makes repeated broadcasts of 100 or more trigger only one back
        // navigation. needsToOpen is set before onBackPressed.
        if (percent >= 100 && !completed) {
            (activity as BaseActivity).needsToOpen = true
            (activity as BaseActivity).onBackPressed()
            completed = true
        }

    }

}
