/*
 * Shows the loading layout as a fragment, created through newInstance with no arguments.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R

class StartUpFragment : Fragment() {
    companion object {
        fun newInstance(): StartUpFragment = StartUpFragment()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Passing false leaves attaching the view to the fragment manager; attaching it here as
        // well would add it twice.
        return inflater.inflate(R.layout.loading_fragment, container, false)
    }
}
