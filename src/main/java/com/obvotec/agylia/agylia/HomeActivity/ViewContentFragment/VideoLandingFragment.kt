/*
 * Ties a catalogue item, looked up from the id argument, to an ExoPlayer whose life follows the
 * fragment's start and stop. onCreateView loads the item and its stored position into currentTime.
 * onStart either plays the local file at once or asks CloudContentService for a URL. play builds
 * the player, starts the item and records path and player, and onStop saves the position and
 * releases the player. currentTime is the shared value: it seeds each new player, seekTo updates
 * it, and onStop refreshes it.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.AttachmentBottomSheet
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Landing page of a video (or, through AudioLandingFragment, audio) item: plays the downloaded
 * file, or the item's content URL when there is none, from the stored play position. The position
 * is stored again when the page stops. AudioLandingFragment inflates the view itself, so the page
 * is bound in onViewCreated and playback runs from onStart to onStop.
 */
open class VideoLandingFragment : Fragment() {

    /**
     * Set in onCreateView and read with !! by every later step, so onCreateView must run first.
     */
    var item: CatalogueItem? = null
    /**
     * Milliseconds, as passed to setMediaItem and seekTo and read from currentPosition; e.g. a
     * stored 90000 resumes at 1:30.
     */
    var currentTime: Int = 0
    var attachmentBottomSheet: AttachmentBottomSheet? = null
    /**
     * Non-null only between play and onStop; the URL callback and the full screen button test it
     * for that.
     */
    protected open var player: SimpleExoPlayer? = null
    /**
     * Last played source, a local file path or a course URL, handed to the full screen player.
     */
    private var path: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.media_content_fragment, container, false)
        // The argument is the item's id stored as a Serializable String; a missing argument bundle
        // or key throws here.
        val id = arguments!!.getSerializable(CATALOGUE_ITEM_KEY) as String
        item = (activity as BaseActivity).realmDB!!.getBaseCatalogueItemViaKey(id)
        // Playback resumes from the item's stored play time.
        currentTime = item!!.getPlayTime(activity!!)
        // Filled by the GetAttachments reply and shown from the attachment button.
        attachmentBottomSheet = AttachmentBottomSheet()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Local copy, so the callbacks below capture a non-null item.
        val item = item!!
        view.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { activity!!.onBackPressed() }
        view.findViewById<TextView>(R.id.title_txt).text = item.name
        view.findViewById<TextView>(R.id.status_txt).text = item.completionState
        view.findViewById<TextView>(R.id.description_txt).text = item.description

        // The button sits in the player's controls; the full screen player starts at the inline
        // player's position.
        val fullScreenIcon = view.findViewById<ImageView>(R.id.exo_fullscreen_icon)
        fullScreenIcon.setImageResource(R.drawable.ic_fullscreen)
        fullScreenIcon.setOnClickListener {
            // Read once into a local, since onStop may clear the property.
            val player = player
            if (player != null) {
                (activity as BaseActivity).controller.openFullScreenVideo(path!!, player.currentPosition.toInt())
            }
        }

        // Runs on each view creation; on a failure or an empty list the attachment button is left
        // untouched.
        PAPIEndpoint((activity as BaseActivity).agyliaApplication).GetAttachments(item.id, object : Callback<List<Attachment>> {
            override fun onResponse(call: Call<List<Attachment>>, response: Response<List<Attachment>>) {
                val attachments = response.body()
                if (response.isSuccessful && !attachments.isNullOrEmpty()) {
                    attachmentBottomSheet!!.populateAdaptor(attachments, item.id)
                    val attachmentBtn = view.findViewById<TextView>(R.id.attachment_btn)
                    attachmentBtn.visibility = View.VISIBLE
                    attachmentBtn.setOnClickListener {
                        attachmentBottomSheet!!.show((activity as BaseActivity).supportFragmentManager, AttachmentBottomSheet.TAG)
                    }
                }
            }

            override fun onFailure(call: Call<List<Attachment>>, t: Throwable) {}
        })
    }

    override fun onStart() {
        super.onStart()
        val item = item!!
        val location = item.getDownloadLocation(activity!!)
        // A file at the download location wins over streaming; otherwise the URL arrives
        // asynchronously.
        if (File(location).exists()) {
            play(location)
        } else {
            CloudContentService((activity as BaseActivity).agyliaApplication).fetchItemDownloadUrls(item, object : CloudContentCallback {
                override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
                    // The page may have stopped while the URL was fetched.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && player == null) {
                        // If the page stopped and started again before the reply, two fetches are
                        // in flight; the player == null test lets only the first reply start a
                        // player.
                        play(requestResponse.getCourseUrl(item))
                    }
                }

                // Only the course URL is used here, so the other callbacks do nothing.
                override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {}
                override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {}
                override fun publishProgress(progress: Int) {}
                override fun downloadStopped() {}
            }, false)
        }
    }

    private fun play(path: String) {
        val app = (activity as BaseActivity).agyliaApplication
        // A new player for each start, because onStop releases the previous one.
        val player = SimpleExoPlayer.Builder(activity!!).build()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // Only reaching the end marks the item complete; stopping early does not.
                if (state == Player.STATE_ENDED) {
                    item!!.itemComplete(app)
                }
            }
        })
        // view!! needs the view to exist, which holds while the page is started.
        view!!.findViewById<PlayerView>(R.id.player_view).player = player
        // Starts at currentTime, e.g. 0 for a new item or the position saved by the last onStop.
        player.setMediaItem(MediaItem.fromUri(path), currentTime.toLong())
        player.prepare()
        player.playWhenReady = true
        // itemStart runs each time a player is built, so once per onStart that reaches play.
        item!!.itemStart(app)
        this.path = path
        this.player = player
    }

    /**
     * Updates currentTime even without a player, so the next play starts from time.
     */
    fun seekTo(time: Int) {
        currentTime = time
        player?.seekTo(time.toLong())
    }

    override fun onStop() {
        super.onStop()
        // No player means nothing played since the last start, so the stored time stays as it is.
        val player = player ?: return
        // Read before release; the player is then dropped so the next onStart builds a new one.
        currentTime = player.currentPosition.toInt()
        item!!.storePlayTime(activity!!, currentTime)
        player.release()
        this.player = null
    }

    companion object {
        /**
         * Key under which the item id sits in the arguments.
         */
        private const val CATALOGUE_ITEM_KEY = "catalogueItemId"
    }
}
