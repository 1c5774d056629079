/*
 * Shows the signed-in user's profile (name, email, avatar and a list of profile fields) and lets
 * the user pull to refresh it from the server. When the view is created, the field definitions
 * held by the application are filtered and renamed, the avatar is loaded and the stored profile is
 * bound; onResume binds the stored profile again each time. A refresh clears the field list and
 * fetches the user profile, saves it, then fetches field definitions and rebuilds the list, so the
 * two requests run one after the other. Each response or failure that arrives while the view still
 * exists ends in showFields, which also stops the refresh spinner.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.Field
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Service.UserService.AvatarService
import com.obvotec.agylia.agylia.Util.Logger
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import de.hdodenhof.circleimageview.CircleImageView
import io.realm.RealmChangeListener
import io.realm.RealmModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The host activity is cast to BaseActivity and the application to AgyliaApplication without
 * checks, so any other host throws a ClassCastException.
 */
class ProfileFragment : Fragment() {
    /**
     * Assigned only in checkUserInfo when the user is signed in; showFields and the edit button
     * read it, so using them before that assignment throws an uninitialized-property error.
     */
    lateinit var userProfile: UserProfile
    internal lateinit var adaptor: ProfileFieldsAdaptor
    internal lateinit var headerView: View
    /**
     * Profile field definitions taken from the application; null until getProfileFields runs, and
     * startSync and showFields dereference it with !!.
     */
    var field: Field? = null
    internal lateinit var nameText: TextView
    internal lateinit var emailText: TextView
    internal lateinit var swipeRefreshLayout :SwipeRefreshLayout


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.profile_fragment_layout,container,false)
    }

    internal var map: LinkedHashMap<UserProfile, ProfileField> = LinkedHashMap()

    internal lateinit var list: RecyclerView
    /**
     * Set from the "go_to_edit" argument in onViewCreated and consumed once in onResume to open
     * the edit screen automatically.
     */
    var editProfile = false
    var touches=0



    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        list= view.findViewById<RecyclerView>(R.id.profile_fields)
        nameText = view.findViewById(R.id.name_txt)
        emailText = view.findViewById(R.id.email_txt)
        swipeRefreshLayout = requireView().findViewById(com.obvotec.agylia.agylia.R.id.swipe_refresh)

        swipeRefreshLayout.setOnRefreshListener {
            startSync()
        }

        // Runs after nameText, emailText and swipeRefreshLayout are assigned, because it binds the
        // profile through checkUserInfo and showFields, which write to those views.
        getProfileFields()
        val toolbar = requireView().findViewById<Toolbar>(com.obvotec.agylia.agylia.R.id.toolbar)
        toolbar.setNavigationOnClickListener { requireActivity().onBackPressed() }

        val controller: BaseActivity = (requireActivity() as BaseActivity)

        // When editing is not allowed, the button is made INVISIBLE rather than GONE, so it keeps
        // its space in the layout.
        if (controller.canEditProfile())
        {
            requireView().findViewById<ImageButton>(com.obvotec.agylia.agylia.R.id.edit_btn).setOnClickListener {

                Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")

                val bundle = Bundle()
                // The profile and the filtered field definitions are passed to the edit screen as
                // Serializable arguments.
                bundle.putSerializable("userProfile",userProfile)
                bundle.putSerializable("fields",field)
                findNavController().navigate(com.obvotec.agylia.agylia.R.id.action_profileFragment2_to_editProfileFragment,bundle)
            }
        }
        else
        {
            val edit = requireView().findViewById<ImageButton>(com.obvotec.agylia.agylia.R.id.edit_btn)


            edit.visibility = View.INVISIBLE
        }

        // Only the flag is recorded here; onResume, which runs after this, performs the click.
        if (arguments != null)
        {
            if (arguments!!.containsKey("go_to_edit"))
            {
                editProfile = true
            }
        }



    }

    /**
     * Clears the current field definitions and starts the two-step fetch; getProfileFields refills
     * field from the application once the field request succeeds.
     */
    fun startSync()
    {
        Log.i("ProfileFragment", "onRefresh called from SwipeRefreshLayout")

        map.clear()
        field!!.fields.clear()
        fetchUpdatedUserInfo()
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so coming back from the edit screen binds the stored profile
        // again.
        checkUserInfo()

        if (editProfile)
        {
            // Non-null here because editProfile is only set when the arguments held the key;
            // removing the key and resetting the flag stops the edit screen from opening again on
            // the next resume, such as after returning from it.
            val action = arguments!!
            action.remove("go_to_edit")
            editProfile = false
            requireView().findViewById<ImageButton>(R.id.edit_btn).callOnClick()
        }

        // The activity's forceUpdateUser flag decides whether the update dialog is offered.
        if ((requireActivity() as BaseActivity).forceUpdateUser) {

            (requireActivity() as BaseActivity).controller

            showUpdatedUser()

        }
    }

    /**
     * Does nothing when the user is not signed in; on success the profile is saved and the field
     * fetch follows, while errors show the response message or exception text in a toast.
     */
    fun fetchUpdatedUserInfo() {

        val ag = requireActivity().application as AgyliaApplication

        if (ag.userProfileService.isSignedIn())
        {
            val endpoint = PAPIEndpoint(ag)
            val uid = ag.userProfileService.username
            endpoint.GetUserProfile(uid, object : Callback<UserProfile> {
                override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                    // The callback can arrive after the fragment's view is destroyed; showFields
                    // calls requireView, which would then throw, so the callback stops here.
                    if (view == null) return
                    if (response.isSuccessful) {
                        ag.userProfileService.saveUserProfileInfo(response.body()!!)
                        fetchUpdatedFieldsInfo()
                    } else {
                        showFields()
                        Toast.makeText(context, response.message(), Toast.LENGTH_LONG).show()
                    }
                }

                override fun onFailure(call: Call<UserProfile>, t: Throwable) {
                    // Logged before the view check, so the failure is recorded even when the view
                    // is already gone.
                    Logger.getInstance().createFlurryLog(
                        "HomeActivityController",
                        "Failed to fetch user information $uid"
                    )
                    if (view == null) return
                    showFields()
                    Toast.makeText(context, t.toString(), Toast.LENGTH_LONG).show()
                }
            })
        }
    }

    fun fetchUpdatedFieldsInfo() {

        val ag : AgyliaApplication = requireActivity().application as AgyliaApplication
        val endpoint = PAPIEndpoint(ag)
        endpoint.GetProfileFields(object : Callback<Field> {

            override fun onResponse(call: Call<Field>, response: Response<Field>) {

                if (view == null) return
                if (response.isSuccessful) {

                    // Stores the new definitions on the application; getProfileFields then
                    // re-reads, filters and renames them, reloads the avatar and binds the profile
                    // again before the list is rebuilt.
                    ag.fields = response.body()!!
                    getProfileFields()

                    showFields()
                } else {
                    showFields()
                    Toast.makeText(context, response.message(), Toast.LENGTH_LONG).show()
                }
            }

            override fun onFailure(call: Call<Field>, t: Throwable) {
                call.toString()
                if (view == null) return
                showFields()
                Toast.makeText(context, t.toString(), Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Builds the avatar URL from the stored email and the image view's current pixel height, which
     * is 0 before the first layout pass.
     */
    fun getImage(view: View) {
        headerView = view. findViewById(R.id.header_view)

        val userImg = view.findViewById<CircleImageView>(R.id.user_img)

        userImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                touches +=1
                if (touches > 5) {
                    val baseActivity : BaseActivity = context as BaseActivity
                    val app = baseActivity.agyliaApplication

                    val clipboard = baseActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

                    val clip = ClipData.newPlainText("simple text", app.fbToken)

                    Toast.makeText (
                        context,
                        "Firebase to clipboard", Toast.LENGTH_LONG
                    )
                }
            }
        })

        val ag = requireActivity().application as AgyliaApplication

        val service = AvatarService()

        val storedProfile = ag.userProfileService.userProfileFromRealm

        // Throws a NullPointerException if no profile is stored.
        val email = storedProfile!!.email

        val url = service.getProfileImageURL(email,userImg.height)

        Picasso.get()
            .load(url)
            .into(object : Target {
                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {}
                // The bitmap is set inside Palette's asynchronous generate callback, so the image
                // appears only after palette generation finishes.
                override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                    Palette.from(bitmap!!)
                        .generate { palette ->
                            val profileBackColor =
                                palette?.lightMutedSwatch
                            userImg.setImageBitmap(bitmap)
                        }
                }
            })
    }


    /**
     * Throws if the application holds no field definitions. Admin-only fields are dropped and
     * three server names are mapped to profile names: "givenName" becomes "forename", "sn" becomes
     * "surname", "cn" becomes "name"; any other name is kept.
     */
    fun getProfileFields()
    {

        val ag = requireActivity().application as AgyliaApplication

        field = ag.fields!!

        field!!.fields.removeAll{ it.isAdminOnly  }

        field!!.fields.forEach { field -> when(field.name)
        {
            "givenName" -> field.name = "forename"
            "sn" -> field.name = "surname"
            "cn" -> field.name = "name"
        } }

        val view = requireView()

        getImage(view)

        //Load Profile Info
        checkUserInfo()

    }

    /**
     * Binds only when signed in; the shown name joins forename and surname with one space, so
     * "Sam" and "Lee" give "Sam Lee".
     */
    fun checkUserInfo()
    {

        val ag = requireActivity().application as AgyliaApplication

        //Check if user is signed in
        if (ag.userProfileService.isSignedIn())
        {

            userProfile = (requireActivity() as BaseActivity).userProfileFromRealm!!

            userProfile.addChangeListener (RealmChangeListener<RealmModel> {
                Log.v("CHANGE","CHANGED") })

            showFields()

            var name = userProfile.forename + " " + userProfile.surname
            val email = userProfile.email

            nameText.text = name
            emailText.setText(email)

        }
    }

    /**
     * Builds a new adapter and layout manager on every call instead of updating the existing ones,
     * then stops the pull-to-refresh spinner.
     */
    fun showFields()
    {

        val linearLayoutManager = LinearLayoutManager(this.context)

        val divider = DividerItemDecoration(requireView().findViewById<RecyclerView>(R.id.profile_fields).context,
            linearLayoutManager.orientation)
        // Add the divider only once, as this runs on every refresh and resume
        if (requireView().findViewById<RecyclerView>(R.id.profile_fields).itemDecorationCount == 0) {
            requireView().findViewById<RecyclerView>(R.id.profile_fields).addItemDecoration(divider)
        }

        val controller: BaseActivity = (requireActivity() as BaseActivity)
        // The adapter receives the current userProfile and field list, so a refresh is only
        // visible after this call.
        adaptor = ProfileFieldsAdaptor (controller, userProfile, field!!.fields)
        requireView().findViewById<RecyclerView>(R.id.profile_fields).adapter = adaptor

        requireView().findViewById<RecyclerView>(R.id.profile_fields).layoutManager = linearLayoutManager

        swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Only shown when the host is a HomeActivity. The flag is already true when onResume calls
     * this, so any dismissal that leaves it true, including a press of Refresh or the back key,
     * starts a background catalogue refresh. Refresh also starts refreshCatalogue directly, and
     * Cancel clears the flag so the dismissal does nothing.
     */
    fun showUpdatedUser() {

        if(this.context is HomeActivity) {
            val controller: HomeActivity = (this.context as HomeActivity)

            val builder = AlertDialog.Builder(controller)
                .setTitle("Profile Updated")
                .setMessage("We have updated your profile, you may need to refresh your catalogue. Would you like to refresh now?")
                .setPositiveButton(
                    "Refresh"
                ) { dialog, which ->
                    controller.forceUpdateUser = true

                    refreshCatalogue()
                }
                .setNeutralButton("Cancel ") { dialog, which ->
                    controller.forceUpdateUser = false

                }
                .setOnDismissListener { dialog ->
                    if (controller.forceUpdateUser) {
                        controller.backgroundCatalogueRefresh(true)
                    }
                }

            val alert  = builder.create()

            alert.show()
        }
    }

    /**
     * The catalogue service reports completion through the callback; a toast is shown only when
     * the update succeeds.
     */
    fun refreshCatalogue() {

        val app = requireActivity().application as AgyliaApplication

        // Update the catalogue and inform the user when it completes.
        app.catalogueService.updateCatalogue(object : CatalogueService.UpdateCatalogueCallback {
            override fun onUpdateComplete(success: Boolean) {
                if (success) {
                    Toast.makeText(this@ProfileFragment.context, "Refresh complete", Toast.LENGTH_LONG).show()

                }
            }
        })
    }



}
