/*
 * Reads a video path from its arguments, gives it to a VideoView as a URI and starts playback as
 * soon as the view is built.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R

/**
 * Plays a video full screen.
 * Use the [FullScreenVideoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FullScreenVideoFragment : Fragment() {
    private var mParam1: String? = null
    private var mParam2: String? = null

    private var mListener: OnFragmentInteractionListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fullscreen_videoview, container, false)
        val videoView = view.findViewById<VideoView>(R.id.player_view)
        // newInstance stores the path with putString, and reading it back through getSerializable
        // works because String is Serializable. The !! throws if the fragment was created without
        // arguments.
        val path =  arguments!!.getSerializable(VIDEOPATH) as String
        videoView.setVideoURI(Uri.parse(path))
        // start is called before the view is attached, and VideoView begins playing once the video
        // has been prepared.
        videoView.start()
        return view
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing the listener leaves the fragment with no reference to it once detached.
        mListener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    companion object {
        private val VIDEOPATH = "videopath"

        /**
         * The path is put in the arguments rather than a field, so the fragment can read it again
         * after being re-created.
         */
        fun newInstance(videoPath: String): FullScreenVideoFragment {
            val fragment = FullScreenVideoFragment()
            val args = Bundle()
            args.putString(VIDEOPATH, videoPath)
            fragment.arguments = args
            return fragment
        }
    }
}
