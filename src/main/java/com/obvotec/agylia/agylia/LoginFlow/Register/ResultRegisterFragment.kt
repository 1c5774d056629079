/*
 * Screen that reports the outcome of a registration request passed in the "RESULT" argument. A
 * non-empty result replaces the layout's text with a failure message. Both the OK button and the
 * system back button call navigateOut, which returns to the login dialog.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.obvotec.agylia.agylia.R

class ResultRegisterFragment : Fragment() {

    internal var result : String? = null
    internal var resultMessage : String? = null
    internal lateinit var resultText : TextView
    internal lateinit var okayBtn : Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resultMessage = arguments?.getString("RESULT")
        // Both fields read the same "RESULT" key.
        result = arguments?.getString("RESULT")
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.add_user_result_fragment_layout, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        resultText = view.findViewById(R.id.result_txt)
        okayBtn = view.findViewById(R.id.okay_btn)
        okayBtn.setOnClickListener{navigateOut()}
        // The !! throws if the "RESULT" argument is missing. An empty result leaves the layout's
        // own text, and "Email taken" shows as: Your registration request failed: "<Email taken>".
        if(result!!.isNotEmpty()){
            resultText.text = "Your registration request failed: \"<"+result+">\""
        }


        // Enabled from the start, so back presses go to navigateOut instead of the default pop.
        val callback = object : OnBackPressedCallback(true)
        {
            override fun handleOnBackPressed() {
                navigateOut()
            }
        }
        // Tied to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner , callback)

    }
    fun navigateOut(){
        fragmentManager!!.beginTransaction().remove(this)
        // popUpTo authLoginDialogFragment with inclusive false clears the destinations above it
        // but keeps it on the back stack.
        findNavController().navigate(R.id.action_resultRegisterFragment_to_authLoginDialogFragment,null,
            NavOptions.Builder().setPopUpTo(R.id.authLoginDialogFragment, false).build()
        )
    }

}
