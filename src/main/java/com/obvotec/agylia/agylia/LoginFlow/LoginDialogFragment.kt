/*
 * Builds the login screen inside HomeActivity. onCreateView inflates the layout, tints the reset
 * and register links with the app theme's primary colour, hides register when no registration
 * value is set, and wires the buttons to the activity's LoginController. onViewCreated then fills
 * the legal list from lines of a file in app storage, and hides the list's title when there are no
 * entries. A shared TextWatcher on both input fields reruns checkFieldsForEmptyValues, which
 * enables and colours the login button only while both fields hold text.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.RegisterItemsAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.ColorParsing
import com.google.android.material.textfield.TextInputEditText

import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class LoginDialogFragment : Fragment() {

    internal lateinit var view: View
    internal lateinit var loginController: LoginController
    internal lateinit var loginButton: TextView
    internal lateinit var resetPassword: TextView
    internal lateinit var register: TextView
    internal lateinit var userName: EditText
    internal lateinit var password: TextInputEditText
    internal lateinit var legalList: RecyclerView
    internal lateinit var endPoint: TextView
    internal var buttons:ArrayList<String> = arrayListOf()

    /**
     * Reads legal-info/order.txt under the activity's files directory and returns one entry per
     * line, in file order. A missing or unreadable file raises IOException, which onViewCreated
     * catches.
     */
    @Throws(IOException::class)
    private fun getArrayOfStrings(): ArrayList<String> {
        var inputFile = activity?.filesDir?.absolutePath + "/legal-info/" + "order.txt"
        val bufferedReader = BufferedReader(FileReader(inputFile))
        var stringArrayList: ArrayList<String> = ArrayList<String>()
        var line = bufferedReader.readLine()
        while (line != null) {
            stringArrayList.add(line)
            line = bufferedReader.readLine()
        }
        bufferedReader.close()
        return stringArrayList

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.login_dialog_layout, container, false)
        val appTheme = (activity as HomeActivity).agyliaApplication.appTheme
        val primaryColor = appTheme?.primaryColor
        loginButton = view.findViewById(R.id.login_btn)
        resetPassword = view.findViewById(R.id.reset_pass_btn)
        // The !! throws if the theme or its primary colour is null; the same non-null value is
        // then reused for register.
        resetPassword.setTextColor(ColorParsing.ParseRGBA(primaryColor!!))
        register = view.findViewById(R.id.register_btn)
        legalList = view.findViewById(R.id.legal_list)
        register.setTextColor(ColorParsing.ParseRGBA(primaryColor))
        userName = view.findViewById(R.id.user_name_txt)
        password = view.findViewById(R.id.password)
        endPoint = view.findViewById(R.id.end_point_txt)

        val applicationScope = (activity as HomeActivity).agyliaApplication.applicationScope
        // Register stays visible only when the scope's registration is non-null and not empty. A
        // null or "" value makes it INVISIBLE, so it still keeps its layout space.
        if (applicationScope?.getRegistration() != null && !(activity as HomeActivity).agyliaApplication.applicationScope?.getRegistration().equals("")){
        } else {
            register.visibility = View.INVISIBLE
        }

        loginController = (activity as HomeActivity).loginController

        // Starts disabled; checkFieldsForEmptyValues in onViewCreated sets the real state.
        loginButton.isEnabled = false
        loginButton.setOnClickListener {
            // Sends the field text exactly as typed, with no trimming.
            loginController.performAuthenticate(userName.text.toString(), password.text.toString())
        }

        resetPassword.setOnClickListener {
            loginController.showResetPasswordDialog()
        }
        register.setOnClickListener {
            loginController.showRegisterDialog()
        }



        // Both fields share one watcher, so an edit in either one rechecks both.
        userName.addTextChangedListener(mTextWatcher)
        password.addTextChangedListener(mTextWatcher)
        endPoint.text = (activity as HomeActivity).agyliaApplication.applicationScope?.getHost()
        return view
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        try {
            this.buttons = getArrayOfStrings()
            this.legalList = view.findViewById(R.id.legal_list)
            // loginController was set in onCreateView, which runs before this method; the adapter
            // receives it along with the line list.
            legalList.adapter = RegisterItemsAdaptor(loginController, this.buttons)
            val layoutManager = LinearLayoutManager(this.context)
            legalList.layoutManager = layoutManager
        } catch (e: IOException) {
            e.printStackTrace()
        }
        if(this.buttons.size < 1){
            val legalTitle: TextView = view.findViewById(R.id.legal_txt)
            legalTitle.visibility = View.GONE
        }

        checkFieldsForEmptyValues()
    }


    internal fun checkFieldsForEmptyValues() {
        val loginButton = view.findViewById<TextView>(R.id.login_btn)

        val name = this.userName.text.toString()
        val pass = this.password.text.toString()

        // Only an exactly empty string counts as empty, so a name of "a" with a password of " "
        // enables the button.
        loginButton.isEnabled = name != "" && pass != ""

            // Enabled uses colorPrimary and disabled uses materialGrey300; for example, name "a"
            // with an empty password gives a grey, disabled button.
            if (this.loginButton.isEnabled) {
                this.loginButton.setBackgroundColor((activity as HomeActivity).resources.getColor(R.color.colorPrimary)) //Enabled
            } else {
                this.loginButton.setBackgroundColor((activity as HomeActivity).resources.getColor(R.color.materialGrey300)) //Disabled
            }



    }

    /**
     * Initialised with the fragment, so it exists before onCreateView attaches it; only
     * afterTextChanged reacts.
     */
    private val mTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(editable: Editable) {
            checkFieldsForEmptyValues()
        }
    }

}
