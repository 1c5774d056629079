/*
 * Plays one video full screen with ExoPlayer, starting at a position given by the caller and
 * handing the position back when the user leaves with the back button. onCreate reads the path and
 * start time from the intent and builds the player. The lifecycle methods release the player and
 * create it again, keeping the position in time so playback resumes where it stopped.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView

import com.obvotec.agylia.agylia.R
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlaybackControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util

class FullScreenVideoActivity : Activity() {
    private var playerView: PlayerView? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Playback position in milliseconds: first the TIME extra, then whatever releasePlayer last
     * saved.
     */
    internal var time:Int =0
    internal var path:String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_videoview)
        playerView = findViewById<PlayerView>(R.id.player_view)
        path = getIntent().getStringExtra("PATH")
        // A missing TIME extra starts playback from the beginning (0).
        time = getIntent().getIntExtra("TIME",0)
        initializePlayer()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    private fun initializePlayer() {
        player = ExoPlayerFactory.newSimpleInstance(DefaultRenderersFactory(this),
                DefaultTrackSelector(), DefaultLoadControl())
        playerView!!.player = player
        player!!.playWhenReady = true
        // Window index 0 is the only media source. The seek is made before prepare so playback
        // opens at time.
        player!!.seekTo(0,time.toLong())
        val uri = Uri.parse(path)
        val mediaSource = buildMediaSource(uri)
        // resetPosition false keeps the seek made above instead of returning to the start.
        player!!.prepare(mediaSource, false, false)
        initFullscreenButton()
    }
    private fun initFullscreenButton() {

        val controlView = playerView!!.findViewById(R.id.exo_controller) as PlaybackControlView
       val fullScreenIcon = controlView.findViewById(R.id.exo_fullscreen_icon) as ImageView

        // the fullscreen icon does nothing in this screen
        fullScreenIcon.setOnClickListener { view ->


        }

    }

    private fun buildMediaSource(uri: Uri): MediaSource {
        return ExtractorMediaSource.Factory(
                DefaultHttpDataSourceFactory("exoplayer-codelab")).
                createMediaSource(uri)
    }
    // Hands the position back to the inline player (HomeActivity.onActivityResult).
    override fun onBackPressed() {
        setResult(RESULT_OK, Intent().putExtra("TIME", player!!.currentPosition.toInt()))
        super.onBackPressed()
    }

    // A player released in onPause or onStop is made again, from where it stopped.
    override fun onResume() {
        super.onResume()
        if (player == null) initializePlayer()
    }

    override fun onPause() {
        super.onPause()
        // Up to API 23 there is no multi-window mode, so the player is freed as soon as the
        // activity pauses. From API 24 a paused activity can still be visible, so release waits
        // for onStop.
        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }
    }
    private fun releasePlayer() {
        if (player != null) {
            time = player!!.currentPosition.toInt()
            player!!.release()
            player = null
        }
    }
}
