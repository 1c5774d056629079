/*
 * Starts the reset request as soon as its view is created and reports the outcome in the same text
 * view. onCreateView reads "userId" from the fragment arguments and takes loginController from the
 * host activity. It then passes the id to PAPIEndpoint.ResetPassword with a Retrofit callback.
 * setUid and setLoginController assign the same fields, but onCreateView reassigns both from the
 * arguments and the activity.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a processing message while the reset request runs, and moves to the finished screen on a
 * successful response; a failed one replaces the message with the error.
 */
class ResetPasswordProcessFragment : Fragment() {

    internal lateinit var uid : String
    internal lateinit var processText : TextView
    internal lateinit var loginController : LoginController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.loading_fragment, container, false)

        processText = v.findViewById(R.id.process_txt)
        processText.setText(R.string.proccessing_password_request_txt)

        // The host must be a HomeActivity, or this cast throws ClassCastException.
        loginController = (activity as HomeActivity).loginController

        // The arguments must exist and hold "userId"; otherwise the !! throws
        // NullPointerException.
        uid = this.arguments!!.getString("userId")!!

        val agyliaApp = (activity as BaseActivity).agyliaApplication
        val pas = PAPIEndpoint(agyliaApp)
        pas.ResetPassword(uid, object : Callback<Void> {
            override fun onResponse(call: Call<Void>, response: Response<Void>) {
                // isSuccessful means an HTTP 2xx code. Any other code, such as 404, shows the
                // response's status message instead.
                if (response.isSuccessful) {
                    loginController.showFinishedResetFragment()
                } else {
                    processText.text = response.message()
                }

            }

            // Reached when no HTTP response arrives, for example on a network error. The text then
            // shows the throwable's class and message.
            override fun onFailure(call: Call<Void>, t: Throwable) {
               processText.text = t.toString()
            }
        })

        return v
    }

    fun setUid(uid : String)
    {
        this.uid = uid

    }

    fun setLoginController(controller: LoginController)
    {
        loginController = controller
    }

}
