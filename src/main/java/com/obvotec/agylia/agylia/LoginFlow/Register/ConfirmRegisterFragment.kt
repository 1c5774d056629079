/*
 * Shows a summary of the registration values passed in the fragment arguments and, on submit,
 * sends them to the registration endpoint. onCreate reads the "VALUES" and "FIELDS" maps, and
 * onViewCreated binds them to a list through ConfirmRegisterAdaptor and wires the submit button. A
 * successful submit returns a Location header whose status id is then checked once through
 * checkReachStatus. Every outcome ends on the login controller's signup result page. The button
 * stays disabled while the request runs and is re-enabled only when the submit itself fails.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.GetStatusResponse
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A simple [Fragment] subclass.
 */
class ConfirmRegisterFragment : Fragment() {
    internal lateinit var valuesList: RecyclerView
    internal lateinit var adaptor: ConfirmRegisterAdaptor

    /**
     * Codes compared against GetStatusResponse.status in checkReachStatus.
     */
    private val PENDING_RESPONSE = 1
    private val SUCCESS_RESPONSE = 2
    private val FAILED_RESPONSE = 3

    /**
     * Display label to user-entered value, in entry order; the "Password" entry is sent separately
     * from the other fields by createBody.
     */
    internal var userProfileValues: LinkedHashMap<String, String> = LinkedHashMap<String, String>()
    /**
     * Display label to API field name; createBody renames keys found here, and keys not found are
     * sent under their label unchanged.
     */
    internal var fieldsMap: LinkedHashMap<String, String> = LinkedHashMap<String, String> ()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both arguments must be present, because casting a null result to a non-null map type
        // throws.
        userProfileValues = arguments?.getSerializable("VALUES") as LinkedHashMap<String, String>
        fieldsMap = arguments?.getSerializable("FIELDS") as LinkedHashMap<String, String>
    }

    /**
     * True only when the application scope's registration mode equals "usernameIsEmail"; needs an
     * attached activity.
     */
    val isEmailUser: Boolean
        get() = (activity!!.application as AgyliaApplication).applicationScope!!.getRegistration() == "usernameIsEmail"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.register_submit_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Added before the adaptor is built, so the adaptor lists it and createBody sends the
        // "Username" value as "username".
        fieldsMap.put("Username", "username")
        valuesList = view.findViewById(R.id.values_list)
        adaptor = ConfirmRegisterAdaptor(this, fieldsMap, userProfileValues)
        valuesList.adapter = adaptor
        val layoutManager = LinearLayoutManager(context)
        valuesList.layoutManager = layoutManager

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val submitBtn = requireView().findViewById<Button>(R.id.submitButton)
                // Disabling first blocks a second submission while the request is pending.
                submitBtn.isEnabled = false
                PAPIEndpoint(activity?.application as AgyliaApplication).registerUser(createBody(), object : Callback<Void> {
                    override fun onResponse(call: Call<Void>, response: Response<Void>) {
                        // The view is null once it has been destroyed, so a late callback stops
                        // here instead of touching the UI.
                        if (view == null) return
                        if(response.isSuccessful) {
                            val reachStatus = response.headers().get("Location")
                            // A Location of "/status/abc" gives the status id "abc".
                            checkReachStatus(reachStatus!!.replace("/status/", ""))
                        }else{
                            (activity as HomeActivity).loginController.showSignupResultPage(response.message())
                            val submitBtn = requireView().findViewById<Button>(R.id.submitButton)
                            submitBtn.isEnabled = true
                        }
                    }

                    override fun onFailure(call: Call<Void>, t: Throwable) {
                        if (view == null) return
                        (activity as HomeActivity).loginController.showSignupResultPage(t.toString())
                        val submitBtn = requireView().findViewById<Button>(R.id.submitButton)
                        submitBtn.isEnabled = true
                    }
                })
            }
        })
    }

    fun checkReachStatus(status: String){
        // Makes a single status request for the id taken from the registration response.
        PAPIEndpoint(activity?.application as AgyliaApplication).getRegisterStatus(status, object : Callback<GetStatusResponse> {
            override fun onResponse(call: Call<GetStatusResponse>, response: Response<GetStatusResponse>) {
                if (view == null) return
                // Status 2 (success) and 1 (pending) both show the result page with an empty
                // message. Any other status shows the server's message, or the HTTP status
                // message when an error code leaves no body.
                if(response.body()?.status == SUCCESS_RESPONSE){
                    (activity as HomeActivity).loginController.showSignupResultPage("")
                }else if(response.body()?.status == PENDING_RESPONSE){
                    (activity as HomeActivity).loginController.showSignupResultPage("")
                }else{
                    (activity as HomeActivity).loginController.showSignupResultPage(response.body()?.message ?: response.message())
                }
            }

            override fun onFailure(call: Call<GetStatusResponse>, t: Throwable) {
                if (view == null) return
                (activity as HomeActivity).loginController.showSignupResultPage(t.toString())
            }
        })
    }

    fun createBody(): RegisterUserBody {
        // Example: values {"Email":"a@b","Password":"x","Nick":"n"} with fields {"Email":"email"}
        // give map {"email":"a@b","Nick":"n"} and password "x". A HashMap does not keep entry
        // order.
        val map = HashMap<String, String>()
        var password: String? = null
        val keys = userProfileValues.keys.toList()

        for(i in keys.indices){
            if(keys[i] == "Password"){
                password = userProfileValues[keys[i]]
            }else{
                if(fieldsMap.containsKey(keys[i])){
                    map.put(fieldsMap[keys[i]]!!, userProfileValues[keys[i]]!!)
                }else{
                    map.put(keys[i], userProfileValues[keys[i]]!!)
                }
            }
        }

        // Requires a "Password" entry, because the non-null assertion throws when none was found.
        return RegisterUserBody(map, password!!)
    }
}
