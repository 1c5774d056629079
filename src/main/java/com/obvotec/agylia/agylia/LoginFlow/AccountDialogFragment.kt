/*
 * Shows the signed-in account screen. When created, it reads a list of labels from a text file in
 * the app's files directory. It then builds the view, wiring logout, done, storage, profile and an
 * optional certificate action to the activity's login controller, and fills the name, the second
 * text line and the avatar from the stored user profile. Once the view exists, every TextView
 * under the container is rewritten through the activity's translation, and a pending edit flag in
 * the arguments is forwarded once to the profile destination.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.UserService.AvatarService
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class AccountDialogFragment : Fragment() {

    internal lateinit var logout: View
    internal lateinit var doneButton: TextView
    internal lateinit var loginController: LoginController
    companion object {
        private const val TAG = "AccountDialogFragment"
    }
    internal lateinit var userName: TextView
    internal lateinit var userEmail: TextView
    internal lateinit var userHolder: View
    internal lateinit var storageButton: View
    internal lateinit var imageView: ImageView
    internal lateinit var configList: RecyclerView
    /**
     * Stays empty when reading the file in onCreate throws an IOException, so the config list then
     * shows no rows.
     */
    internal var buttons = ArrayList<String>()

    /**
     * Reads user-info/order.txt line by line and keeps the file's order, one entry per line. A
     * missing file makes FileReader throw, which onCreate catches.
     */
    private fun getArrayOfStrings(): ArrayList<String> {
        var path: String = activity?.filesDir?.getAbsolutePath() + "/user-info/" + "order.txt"
        var fileReader = BufferedReader(FileReader(path))
        var lines = ArrayList<String>()
        var line = fileReader.readLine()
        while(line!=null) {
            lines.add(line)
            line = fileReader.readLine()
        }
        fileReader.close()
        return lines
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
        buttons = getArrayOfStrings()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.logout_dialog_layout, container, false)
        val primary = (activity as BaseActivity).agyliaApplication.appTheme?.primaryColor
        loginController = (this.activity as BaseActivity).loginController
        val app = (activity as BaseActivity).application as AgyliaApplication
        logout = view.findViewById(R.id.logout_btn)
        doneButton = view.findViewById(R.id.done_btn)
        storageButton = view.findViewById(R.id.manage_storate_btn)
        userName = view.findViewById<TextView>(R.id.user_name_txt)
        userEmail = view.findViewById<TextView>(R.id.user_email_txt)
        userHolder = view.findViewById<View>(R.id.user_holder)
        userHolder.setOnClickListener {
            findNavController().navigate(R.id.action_logoutDialogFragment_to_profileFragment2)
        }

        logout.setOnClickListener {
            loginController.logout()
        }
        doneButton.setOnClickListener {
            activity?.onBackPressed()
        }
        storageButton.setOnClickListener {
            loginController.startManageStoreActivity()
        }
        val appConfig = (activity?.application as AgyliaApplication).applicationConfig
        val certBtn =
            view?.findViewById<RelativeLayout?>(R.id.certBtn)
        // The certificate row is wired only when a config exists and it enables certificates; with
        // no config it is hidden, as when the flag is false.
        if (appConfig != null && appConfig.getShowCerts()){
            certBtn?.setOnClickListener {
                loginController.showCerts()
            }
        } else {
            certBtn?.visibility = View.GONE
        }
        imageView = view.findViewById(R.id.avatar_img)
        configList = view.findViewById(R.id.config_list)
        // This must stay after the findViewById calls above, because it writes to imageView,
        // userName and userEmail.
        checkUserInfo()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts at the parent container, not at the fragment's own view, so TextViews in sibling
        // views are translated too. The cast throws if the view has no parent.
        recursiveLoopChildren(view.parent as ViewGroup)
        arguments?.let {
            if (it.containsKey(goToEdit)) {
                val bundle = Bundle()
                bundle.putBoolean(goToEdit, it.get(goToEdit) as Boolean)
                // The key is removed before navigating, so a later onViewCreated on the same
                // arguments, such as after returning from the profile screen, does not navigate
                // again.
                it.remove(goToEdit)
                findNavController().navigate(R.id.action_logoutDialogFragment_to_profileFragment2, bundle)
            }
        }

    }

    fun checkUserInfo(){
        // The non-null assertion throws when no profile is stored, so the block below only ever
        // runs with a profile.
        val userProfile = (activity as BaseActivity).userProfileFromRealm!!

            userProfile?.also { userProfile ->
                val email = userProfile.email
                val username = userProfile.username
                val name = userProfile.name
                val avatarService: AvatarService = AvatarService(email)
                avatarService.getProfileImageURL(imageView)
                userName.text = name
                userEmail.text = username.toString()
            }
    }

    override fun onResume() {
        super.onResume()
        // The adapter is rebuilt on each resume from the current label list and controller.
        configList.adapter = ConfigAdaptor(loginController, buttons)
        configList.layoutManager = LinearLayoutManager(context)

    }
    val goToEdit = "go_to_edit"
    /**
     * A controller set before onCreateView is overwritten there by the activity's controller.
     */
    fun setLoginController(controller: LoginController) {
        this.loginController = controller
    }
    // Translates the text of every TextView below the given parent.
    fun recursiveLoopChildren(parent: ViewGroup) {
        // Nested groups are walked depth-first before their later siblings. Any TextView subclass,
        // such as a Button, is translated as well.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            if (child is ViewGroup) {
                recursiveLoopChildren(child)
            }
            else if(child is TextView){
                child.text = (activity as BaseActivity).translateString(child.text.toString())
            }
        }
    }
}
