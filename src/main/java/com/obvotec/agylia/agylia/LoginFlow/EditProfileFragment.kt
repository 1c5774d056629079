/*
 * Shows the signed-in user's profile fields in a list and sends edited values to the server.
 * onCreate reads a UserProfile and a Field set from the fragment arguments. onViewCreated builds
 * an EditProfileAdaptor from them and attaches it to the RecyclerView; the adaptor also receives
 * this fragment and the registerValues map. updateUserValue and updateUserMultiSelect first merge
 * the values into the application's cached profile and save it through userProfileService, then
 * send them with PAPIEndpoint, and on success refresh the profile screens inside the nav host.
 * updateUserLocation only sends the values.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.EditProfileAdaptor
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.UpdateUserBody
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileFragment: Fragment() {

    /**
     * Taken from the "userProfile" argument; its profile map must hold a String under "username",
     * since each update method casts that entry without a check.
     */
    var user: UserProfile? = null
    /**
     * Taken from the "fields" argument; setAdaptor reads it with !!, so a fragment created without
     * this argument throws when its view is created.
     */
    var fields: Field? = null
    var act: BaseActivity? = null
    /**
     * Starts empty and is handed to the adaptor when it is built; nothing else in this class reads
     * or writes it.
     */
    internal var registerValues: LinkedHashMap<String, Any> = linkedMapOf()
    internal lateinit var editListAdaptor: EditProfileAdaptor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The `as UserProfile?` cast gives null when the key is absent, but throws if the key
            // holds a different Serializable type.
            user = arguments!!.getSerializable("userProfile") as UserProfile?
            fields = arguments!!.getSerializable("fields") as Field?
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_edit_profile, container, false)
    }

    override fun onViewCreated(view: View,
                               savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        //handle the close button here

        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity!!.onBackPressed()
        }

        // Every update method reaches the activity through act!!, so they can only be called after
        // onViewCreated has stored it here.
        act = activity as BaseActivity?

        setAdaptor()

        // editListAdaptor is lateinit, so setAdaptor must run before this line or reading it
        // throws.
        requireView().findViewById<RecyclerView>(R.id.fields_list).adapter = editListAdaptor
        val layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.fields_list).layoutManager = layoutManager
    }

    fun setAdaptor() {
        // context!! requires the fragment to be attached when the adaptor is built.
        editListAdaptor = EditProfileAdaptor(context!!, user, this, fields!!, registerValues)
    }

    fun updateUserValue(values: HashMap<String, Any> ) {

        // The username comes from the fragment's own user argument, not from the application's
        // cached profile.
        val userForUpdate = UpdateUserBody(values, user!!.profile["username"] as String)

        var application = act!!.getApplication() as AgyliaApplication
        val endpointApplication = activity!!.application as AgyliaApplication
        val papiendpoint = PAPIEndpoint(endpointApplication)
        val userProfileInfo = endpointApplication.userProfileInfo!!
        // The cache is changed and saved before the request is sent, so when the call fails the
        // cached profile still holds the new values; onFailure only shows the error and re-enables
        // the button.
        userProfileInfo.profile.putAll(values)
        application.userProfileService.updateUser(userProfileInfo)

        papiendpoint.updateUser(userForUpdate, object: Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {
                    (act!!.supportFragmentManager.fragments[0] as NavHostFragment)?.let {
                            navhost ->
                        var profileFragment: ProfileFragment? = null
                        // the last ProfileFragment found is refreshed; every account dialog is refreshed directly
                        for (fragment in navhost.childFragmentManager.fragments) {
                            if (fragment is ProfileFragment) {
                                // For children [ProfileFragment A, AccountDialogFragment D,
                                // ProfileFragment B], D is refreshed inside the loop and only B
                                // after it.
                                profileFragment = fragment
                            }
                            if (fragment is AccountDialogFragment) {
                                fragment.checkUserInfo()
                            }
                        }
                        profileFragment?.checkUserInfo()
                    }
                    // Set only after a successful response, so the activity knows the user data
                    // changed.
                    act!!.forceUpdateUser = true

                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                (getActivity() as BaseActivity).loginController.showSignupResultPage(t.toString())
                // Lets the user submit again after an error; requireView throws if the view no
                // longer exists when the callback arrives.
                requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
            }
        })

    }

    /**
     * Follows the same steps as updateUserValue. However, the success and failure paths cast the
     * activity to HomeActivity, so this method must only be used while hosted there.
     */
    fun updateUserMultiSelect(values: LinkedHashMap<String, Any> ) {

        val userForUpdate = UpdateUserBody(values, user!!.profile["username"] as String)

        var application = act!!.getApplication() as AgyliaApplication
        val endpointApplication = activity!!.application as AgyliaApplication
        val papiendpoint = PAPIEndpoint(endpointApplication)
        val userProfileInfo = endpointApplication.userProfileInfo!!
        userProfileInfo.profile.putAll(values)
        application.userProfileService.updateUser(userProfileInfo)

        papiendpoint.updateUser(userForUpdate, object: Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                if (response.isSuccessful) {
                    (act!!.supportFragmentManager.fragments[0] as NavHostFragment)?.let {
                            navhost ->
                        var profileFragment: ProfileFragment? = null
                        // the last ProfileFragment found is refreshed; every account dialog is refreshed directly
                        for (fragment in navhost.childFragmentManager.fragments) {
                            if (fragment is ProfileFragment) {
                                profileFragment = fragment
                            }
                            if (fragment is AccountDialogFragment) {
                                fragment.checkUserInfo()
                            }
                        }
                        profileFragment?.checkUserInfo()
                    }
                    (act!! as HomeActivity).forceUpdateUser = true
                }
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                (getActivity() as HomeActivity).loginController.showSignupResultPage(t.toString())
                requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
            }
        })

    }

    /**
     * Only sends the values to the server. The cached profile and the other screens are left as
     * they are, and a successful response changes nothing.
     */
    fun updateUserLocation(values: LinkedHashMap<String, Any> ) {

        val userForUpdate = UpdateUserBody(values, user!!.profile["username"] as String)

        var application = getActivity()?.getApplication() as AgyliaApplication
        val papiendpoint = PAPIEndpoint(application)

        papiendpoint.updateUser(userForUpdate, object: Callback<Void> {

            override fun onResponse(call: Call<Void>, response: Response<Void>) {

                response.isSuccessful
            }

            override fun onFailure(call: Call<Void>, t: Throwable) {
                (getActivity() as HomeActivity).loginController.showSignupResultPage(t.toString())
                requireView().findViewById<Button>(R.id.submitButton).isEnabled = true
            }
        })

    }

}
