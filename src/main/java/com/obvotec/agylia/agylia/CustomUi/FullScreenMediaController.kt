/*
 * Extends the platform MediaController with an extra button that sends the playing video to a
 * full-screen player. The button is added when the controller is anchored, and its icon depends on
 * an intent extra of the hosting activity. A click passes the video path and the VideoView's
 * current position to the HomeActivity controller, so the hosting context must be a HomeActivity.
 */
package com.obvotec.agylia.agylia.CustomUi

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.MediaController
import android.widget.VideoView

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivityController
import com.obvotec.agylia.agylia.R

class FullScreenMediaController(context: Context,videoView:VideoView,videoPath:String) : MediaController(context) {
   private var  fullScreen:ImageButton? = null
    private var isFullScreen: String? = null
    internal var context:Context?=null
    internal var videoView = videoView
    internal var videoPath = videoPath

    override fun setAnchorView(view: View) {
        super.setAnchorView(view)

        //create new ImageButton
        fullScreen = ImageButton(super.getContext())

        //create new layout for position the fullScreen ImageButton
        val lpFullScreen = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        lpFullScreen.gravity = Gravity.RIGHT
        // FrameLayout margins are in pixels, so this gap is 80 px whatever the screen density.
        lpFullScreen.rightMargin = 80
        addView(fullScreen, lpFullScreen)

        // get current value of full screen state
        var activity: Activity = this.getContext() as Activity
        isFullScreen = activity.getIntent().getStringExtra("fullScreenInd")
        // Only the exact extra "y" shows the exit icon. A missing extra (null) or any other value
        // shows the enter icon.
        if ("y".equals(isFullScreen)) {
            fullScreen!!.setImageResource(R.drawable.ic_fullscreen_exit)
        } else {
            fullScreen!!.setImageResource(R.drawable.ic_fullscreen)
        }

        fullScreen!!.setOnClickListener {
            startFullScreen()
        }
    }

    internal fun startFullScreen() {

        var controller: HomeActivityController? = (this.getContext() as HomeActivity).controller
        // With a null controller the click does nothing.
        if (controller != null) {
            controller.openFullScreenVideo(videoPath, videoView.getCurrentPosition())
        }

    }

}
