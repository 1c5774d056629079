/*
 * Plays an audio catalogue item through the video landing page's player handling and adds a media
 * notification to it. onCreateView loads the item named in the arguments from the Realm database,
 * builds the notification manager and sets the resume time. From then on, the player setter keeps
 * that notification bound to whichever player the parent assigns.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.ui.PlayerView

import io.realm.RealmResults

class AudioLandingFragment : VideoLandingFragment() {

    private var playerView: PlayerView? = null
    private var status: TextView? = null
    private var downloadIcon: ImageView? = null
    private var downloadBar: ProgressBar? = null
    private var playerNotificationManager: PlayerNotificationManager? = null
    private var catalogueItemQuery: RealmResults<CatalogueItem>? = null
    private var path: String? = null
    internal var imageView: ImageView? = null

    private var handler: Handler? = null
    private var runnable: Runnable? = null

    private var myView: View? = null

    // The media notification follows the page's player (set in play, cleared in onStop).
    override var player: SimpleExoPlayer?
        get() = super.player
        set(value) {
            super.player = value
            // Assigning player before onCreateView has built the notification manager throws, so
            // the parent may set it only after that point.
            playerNotificationManager!!.setPlayer(value)
        }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val realmDB = (this.activity as BaseActivity).realmDB
        val view = inflater.inflate(R.layout.media_content_fragment, container, false)
        // The arguments must hold the item id as a String under "catalogueItemId"; if the
        // arguments or the id are missing, this line throws.
        val catalogueItemId = this.arguments!!.getSerializable(AudioLandingFragment.CATALOGUE_ITEM_KEY)  as String
        this.item = realmDB!!.getBaseCatalogueItemViaKey(catalogueItemId)
        // The notification uses channel "exoplayer-notifications" and id 1, and its text comes
        // from the adapter that wraps this fragment and its item.
        this.playerNotificationManager = PlayerNotificationManager(this.activity!!, "exoplayer-notifications", 1,
                MediaDescriptionAdapter(this, item!!))
        // Playback resumes from the item's stored play time; a null result throws here.
        this.currentTime = item?.getPlayTime(this.activity!!)!!
        attachmentBottomSheet = AttachmentBottomSheet()
        return view
    }
    companion object {
        private var CATALOGUE_ITEM_KEY= "catalogueItemId"
        private const val TAG = "AudioLandingFragment"
        private var fragment: AudioLandingFragment? = null
    }
}
