/*
 * Shows an error message and offers one way back to the login dialog. onCreate reads the optional
 * message argument, and onCreateView shows it and passes it through translation. Every way out
 * (back press, try again and done) goes through navigateOut.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R

class UserNotFoundFragment : Fragment() {

    internal lateinit var done: TextView
    internal lateinit var tryAgain: TextView
    internal lateinit var text: TextView
    internal lateinit var message: String

    override fun onCreate( savedInstanceState: Bundle?) {
        super.onCreate( savedInstanceState)
        // Arguments must be set; a missing message key yields an empty string.
        message = arguments!!.getString("message","")
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.user_not_found_layout, container, false)
        done = view.findViewById(R.id.done_btn)
        tryAgain = view.findViewById(R.id.try_again_btn)
        text = view.findViewById(R.id.error_txt)
        // An empty message keeps the text from the layout, and either text is then passed to
        // translateView.
        if (message.count() > 0) text.setText(message)
        (activity as BaseActivity).translateView(text)

        //---- handle back navigation
        val callback = object : OnBackPressedCallback(true /* enabled by default */) {
            override fun handleOnBackPressed() {
                navigateOut()
            }
        }
        // Tying the callback to viewLifecycleOwner removes it when this view is destroyed, so it
        // only intercepts back presses while the screen is shown.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        tryAgain.setOnClickListener { navigateOut() }
        done.setOnClickListener { navigateOut()   }


        return view

    }

    fun navigateOut() {
        // popUpTo with inclusive true pops the back stack down to and including
        // authLoginDialogFragment before the new dialog opens, so pressing back there does not
        // return to this screen.
        findNavController().navigate(R.id.action_userNotFoundFragment_to_authLoginDialogFragment4, null, NavOptions.Builder().setPopUpTo(R.id.authLoginDialogFragment, true).build())
    }

}
