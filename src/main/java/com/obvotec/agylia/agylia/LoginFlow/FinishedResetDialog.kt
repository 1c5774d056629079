/*
 * Shows the confirmation screen after a password reset finishes, reusing the user-not-found layout
 * with its message replaced and its retry button hidden. The done button and the system back
 * button both call navigateOut, which returns to the login dialog.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing

class FinishedResetDialog : Fragment() {

    internal lateinit var loginController: LoginController

    internal lateinit var done : TranslatedTextView
    internal lateinit var errorText : TranslatedTextView
    internal lateinit var tryAgain : TranslatedTextView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.user_not_found_layout, container, false)

        // The cast assumes the host activity is HomeActivity and throws otherwise.
        loginController = (activity as HomeActivity).loginController

        done = root.findViewById(R.id.done_btn)

        val theme = (activity as HomeActivity).agyliaApplication.appTheme
        val color = theme?.primaryColor

        // The non-null assertion throws if the app theme or its primary colour is missing.
        done.setTextColor(ColorParsing.ParseRGBA(color!!))

        errorText = root.findViewById(R.id.error_txt)
        errorText.text = getString(R.string.finished_reset_txt)
        errorText.translate()

        tryAgain = root.findViewById(R.id.try_again_btn)
        // INVISIBLE hides the button but keeps its layout space.
        tryAgain.visibility = View.INVISIBLE
        tryAgain.translate()

        done.setOnClickListener {
            navigateOut()
        }

        done.translate()

        val callback = object : OnBackPressedCallback(
            true // default to enabled
        ) {
            override fun handleOnBackPressed() {
                navigateOut()
            }
        }
        // Registering against viewLifecycleOwner removes the callback when this view is destroyed,
        // so back presses go to navigateOut only while this screen is shown.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)

        return root
    }

    fun navigateOut() {
        val b = Bundle()
        b.putSerializable("HIDE", false)

        // Popping inclusively up to the login dialog removes any earlier login dialog entry and
        // everything above it, so the back stack does not keep a second copy.
        val options = NavOptions.Builder()
            .setPopUpTo(R.id.authLoginDialogFragment, true)
            .build()
        findNavController().navigate(R.id.action_finishedResetDialog_to_authLoginDialogFragment, b, options)
    }
}
