/*
 * Shows the launcher icon in a plain ImageView built in code with no layout file. newInstance
 * takes no arguments, so the fragment carries no state.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R

/**
 * The app icon, shown until the connectivity check picks the next screen.
 */
class SplashFragment : Fragment() {
    companion object {
        fun newInstance(): SplashFragment = SplashFragment()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val image = ImageView(inflater.context)
        image.setImageResource(R.mipmap.ic_launcher)
        // CENTER keeps the icon at its own size, centered in the view.
        image.scaleType = ImageView.ScaleType.CENTER
        return image
    }
}
