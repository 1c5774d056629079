/*
 * Collects a user name for a password reset and enables the submit button only while the field
 * holds text. onCreateView inflates the layout and starts the button disabled and grey. It wires
 * the button to pass the entered name to loginController.showProcessingPasswordDialog and attaches
 * a TextWatcher that reruns checkFieldsForEmptyValues after every edit. That check switches the
 * button's enabled state and colours through the stored view, so it can only run once onCreateView
 * has set it. The done button hands back navigation to the activity.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.TranslatedButton
import com.obvotec.agylia.agylia.R

  class ResetPasswordFragment : Fragment() {

    internal lateinit var userName : EditText
    internal lateinit var loginController : LoginController
    internal lateinit var view : View

    override fun onStart() {
        super.onStart()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.reset_password_fragment_layout, container, false)
        // Kept so checkFieldsForEmptyValues can find the button later; it has to be assigned
        // before the watcher or the posted check can fire.
        view = v
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        loginController = (activity as BaseActivity).loginController

        userName = v.findViewById(R.id.user_name_txt)
        v.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = false
        v.findViewById<TranslatedButton>(R.id.submitButton)!!.setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500, null))
        v.findViewById<TranslatedButton>(R.id.submitButton)!!.setOnClickListener({ it : View ->
            loginController.showProcessingPasswordDialog(userName.text.toString())
        })
        // mTextWatcher is a property set during construction, so it already exists here even
        // though it is declared below.
        userName!!.addTextChangedListener(mTextWatcher)

        v.findViewById<View>(R.id.done_btn).setOnClickListener {
            activity?.onBackPressed()
        }

        // Posting defers the first check until after the current pass, so it sees any text that
        // reaches the field after onCreateView returns.
        v.post{
            checkFieldsForEmptyValues()
        }

        return v
    }

    private val mTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable) {
            checkFieldsForEmptyValues()
        }
    }

    internal fun checkFieldsForEmptyValues() {
        val un = userName!!.text.toString()

        // Only an exactly empty string disables the button, so a name of just spaces still enables
        // it.
        if(un == "")
        {
            view.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = false
            view.findViewById<TranslatedButton>(R.id.submitButton)!!.setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey500, null))
            view.findViewById<TranslatedButton>(R.id.submitButton)!!.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.materialGrey300, null))
        }
        else
        {
            view.findViewById<TranslatedButton>(R.id.submitButton).isEnabled = true

            // The enabled style is grey300 text on colorPrimary. The disabled style above is
            // grey500 text on grey300.
            view.findViewById<TranslatedButton>(R.id.submitButton)!!.setTextColor(ResourcesCompat.getColor(resources, R.color.materialGrey300, null))
            view.findViewById<TranslatedButton>(R.id.submitButton)!!.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.colorPrimary, null))

        }
    }

}
