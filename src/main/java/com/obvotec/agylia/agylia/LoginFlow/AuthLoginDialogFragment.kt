/*
 * Hosts the login UI and chooses between a form-based login and an Auth0 login, based on the SSO
 * connection string from the application scope. onCreateView reads the "HIDE" argument, wires the
 * done and flip buttons, and loads the connection string. onViewCreated then picks the first login
 * screen. A "!" in the string allows the user to flip between the two screens, and "!direct" makes
 * the form the starting screen. Every screen swap goes through changeFragment.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R

/**
 * Auth dialog view manager, it switches between the auth0 login and our login
 */
class AuthLoginDialogFragment : Fragment() {

    private var ssoConnection:String? = null
    /**
     * When true, the done button is hidden and back presses are swallowed, so the user cannot
     * leave this screen.
     */
    var hideButton: Boolean = false
    private var holder: FrameLayout? = null
    private var doneButton: View? = null

    //show a login or a register dialog
    var showRegisterAfterCreation = false

    private var flipButton: View? = null

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View {
            val v =inflater.inflate(R.layout.auth_container_fragment, container, false)
            hideButton = false


            //get our arguments if avail
            if (this.arguments != null) {
                 hideButton = this.arguments?.getSerializable("HIDE") as Boolean
            }


            //set up UI stuff for the nav buttons

            doneButton = v.findViewById(R.id.done_btn)

            //in case we get pushed back on
            if (hideButton) {
                // This empty callback is tied to this fragment's lifecycle, so back presses do
                // nothing while it is alive.
                requireActivity().onBackPressedDispatcher.addCallback(this){}
            }

            if (hideButton) { doneButton?.visibility = View.INVISIBLE }

            holder = v.findViewById(R.id.fragment_container)
            doneButton !!.setOnClickListener(object: View.OnClickListener {

                override fun onClick(view: View?) {

                    //just pop our view off the stack
                    activity!!.onBackPressed()

                }
            })



            //role swap option. enable if there is a SSO connected.
            flipButton = v.findViewById(R.id.flip_btn)

            flipButton!!.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {

                    // With exactly two entries on the child back stack, popping one is enough to
                    // return to the other screen, so no new fragment is created.
                    if (childFragmentManager.backStackEntryCount == 2) {
                        childFragmentManager.popBackStackImmediate()
                    } else {

                        //check on the parent fragment to see what type is currently being displayed
                        val parentFrag = activity?.supportFragmentManager?.fragments?.get(1)

                        if (parentFrag is LoginDialogFragment) {
                            changeFragment(Auth0Fragment(), "auth0")
                        } else {
                            changeFragment(LoginDialogFragment(), "form" )

                        }
                    }
                }

            })

            // This value must be set before supportsSSOToggle runs, both just below and later in
            // onViewCreated.
            ssoConnection =  (activity as BaseActivity).agyliaApplication.applicationScope!!.getSsoConnection()

            if (!supportsSSOToggle()) {
                flipButton!!.visibility = View.INVISIBLE
            }

            return v
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (showRegisterAfterCreation) {
            (context as HomeActivity).loginController.showRegisterDialog()
        }

        else if (ssoConnection == null || ssoConnection == "") {
            changeFragment(LoginDialogFragment(),  "form")
        }
        else if(supportsSSOToggle()) {
            if (ssoConnection!!.contains("!direct")) {
                //we are forcing direct
                changeFragment(LoginDialogFragment(),  "form")
            } else {
                changeFragment(Auth0Fragment(), "auth0")
            }
        }
        else {
            //always use auth0
            changeFragment(Auth0Fragment(),  "auth0")
        }
    }

      /**
       * Replaces the activity-level fragment_container with the given fragment and commits
       * asynchronously, without adding to a back stack.
       */
      fun changeFragment(fragment: Fragment, tag:String) {
          val menuTransaction = activity?.supportFragmentManager?.beginTransaction()

              menuTransaction?.replace(R.id.fragment_container, fragment)

              menuTransaction?.commit()

      }

    /**
     * Turn off or on the button
     */
    fun toggleAuthButton(visible: Boolean) {
        if (visible) {flipButton!!.visibility = View.VISIBLE} else {flipButton!!.visibility = View.INVISIBLE}
    }


    /**
     * Returns true only for a non-null string that contains "!". Null yields false.
     */
    private fun supportsSSOToggle():Boolean {
        if (ssoConnection != null) {
            return ssoConnection !!.contains("!")
        }
        return false
    }

    /**
     * Removes only this fragment, using the manager that owns it.
     */
    fun navigateOut() {
        fragmentManager !!.beginTransaction().remove(this).commit()
    }
}
