/*
 * Drives the login, registration, password-reset and sign-out screens from a host activity, and
 * opens locally stored content. The show methods push destinations through the activity's
 * navigation controller, and most of them cast the activity to HomeActivity. A password login
 * chains performAuthenticate, checkAuthStatus, signInUser, getUserProfile and
 * fetchSignInUserCatalogue, with each network callback starting the next step; SSO login joins the
 * same chain at signInUser. signInResponse and userProfile are filled in by those callbacks and
 * read once the catalogue update completes. Local data is then wiped, the new user is stored and
 * the app restarts.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.app.DialogFragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.CookieManager
import android.webkit.ValueCallback
import androidx.core.os.bundleOf
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.AuthenticatorService.AuthCallBody
import com.obvotec.agylia.agylia.Service.AuthenticatorService.AuthResponse
import com.obvotec.agylia.agylia.Service.AuthenticatorService.AuthenticatorService
import com.obvotec.agylia.agylia.Service.AuthenticatorService.SignInResponse
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.obvotec.agylia.agylia.Service.SSOService.SSOService
import com.obvotec.agylia.agylia.Service.SSOService.SSOUser
import com.obvotec.agylia.agylia.Util.FileUtil
import com.obvotec.agylia.agylia.Util.Logger
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.LinkedHashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Every method reaches navigation, fragments, app services and storage through this activity, so
 * the controller must be built with a live one.
 */
class LoginController(internal var activity: BaseActivity) {
    internal var service: LoginService? = null

    /**
     * Set only by signInUser's success callback and read with !! when the catalogue update
     * completes, so fetchSignInUserCatalogue must only run after a successful sign-in.
     */
    internal var signInResponse: SignInResponse? = null
    /**
     * Filled by getUserProfile from the response body just before the catalogue fetch that
     * persists it.
     */
    internal var userProfile: UserProfile? = null

    /**
     * The flag reaches the login dialog destination under the key "HIDE"; this uses BaseActivity's
     * controller, so it needs no HomeActivity cast.
     */
    fun showLoginDialog(hideButton: Boolean) {

        val bundle = Bundle()
        bundle.putSerializable("HIDE", hideButton)

        activity.navController?.navigate(R.id.authLoginDialogFragment, bundle)

    }

    fun showProcessLoginDialog(text: String) {
        val navController = (activity as HomeActivity).navController
        // This is an action id, so the navigation controller only resolves it while the login
        // dialog is the current destination.
        navController?.navigate(R.id.action_authLoginDialogFragment_to_loginProcessFragment, null)
    }

    fun showResetPasswordDialog(){
        // Turns off the login dialog's auth button before the dialog is left behind.
        toggle(false)
        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_authLoginDialogFragment_to_resetPasswordFragment, null)
    }

    fun showRegisterDialog(){
        toggle(false)
        // Only the exact registration value "usernameIsEmail" yields true; any other value gives
        // false. applicationScope must be non-null or the !! throws.
        val emailAsUsername = activity.agyliaApplication.applicationScope!!.getRegistration() == "usernameIsEmail"
        val bundle = Bundle()
        bundle.putSerializable("useEmailAsUsername", emailAsUsername)

        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_authLoginDialogFragment_to_registerFragment, bundle)
    }

    fun showRegisterFromTile(){
        val emailAsUsername = activity.agyliaApplication.applicationScope!!.getRegistration() == "usernameIsEmail"
        val bundle = Bundle()
        bundle.putSerializable("useEmailAsUsername", emailAsUsername)

        val navController = (activity as HomeActivity).navController
        // Uses the register destination id rather than an action, so it works even when the login
        // dialog is not the current destination.
        navController?.navigate(R.id.registerFragment, bundle)
    }

    fun showConfirmRegisterDialog(fieldsMap: LinkedHashMap<String, String>, values: LinkedHashMap<String, Any>){
        toggle(false)
        val bundle = Bundle()

        // Both maps are stored as Serializable; LinkedHashMap keeps its insertion order, so the
        // confirm screen iterates the fields in the order they were added.
        bundle.putSerializable("VALUES", values)
        bundle.putSerializable("FIELDS", fieldsMap)

        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_registerFragment_to_confirmRegisterFragment, bundle)
    }

    fun showProcessingPasswordDialog(userId: String) {
        // The reset-process screen receives the id under "userId"; the action only resolves from
        // the reset-password screen.
        val bundle = bundleOf("userId" to userId)

        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_resetPasswordFragment_to_resetPasswordProcessFragment,
            bundle)
    }

    /**
     * The message is passed through unchanged. checkAuthStatus sends "" for NotFound, Locked and
     * InvalidPassword, so those three cases reach the dialog with identical text.
     */
    fun showNotFoundDialog(message: String) {

        val bundle = bundleOf(
            "message" to message
        )

        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.userNotFoundFragment2, bundle)

    }

    fun closeNotFoundDialog() {

        // Looks the dialog up by the "not_found" tag in the framework fragment manager; if no
        // fragment has that tag, nothing happens.
        val prevDialog = activity.fragmentManager.findFragmentByTag("not_found") as DialogFragment?
        prevDialog?.dismiss()

    }

    fun showSignOutDialog() {
        val bundle = Bundle()
        activity.navController?.navigate(R.id.logoutDialogFragment, bundle)
    }

    fun showCerts() {
        activity.navController?.navigate(R.id.certificateFragment)

    }

    fun showFinishedResetFragment(){
        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_resetPasswordProcessFragment_to_finishedResetDialog, null)
    }

    fun showSignupResultPage(error: String) {
        toggle(false)
        val bundle = Bundle()
        bundle.putString("RESULT", error)
        val navController = (activity as HomeActivity).navController
        navController?.navigate(R.id.action_confirmRegisterFragment_to_resultRegisterFragment, bundle)
    }

    fun closeDialogs() {
        // Dismisses at most one dialog: the one tagged "reset_finished" if present, otherwise the
        // one tagged "login_dialog". logout calls this once cookies are cleared.
        var prevDialog = activity.fragmentManager.findFragmentByTag("reset_finished") as DialogFragment?
        if (prevDialog != null) {
            prevDialog.dismiss()
        } else {
            prevDialog = activity.fragmentManager.findFragmentByTag("login_dialog") as DialogFragment?
            if (prevDialog != null) {
                prevDialog.dismiss()
            }

        }
    }

    /**
     * The profile request is keyed by username, which must be non-null for the !!. userId only
     * appears in the failure log. A non-success response returns without any further step.
     */
    fun getUserProfile(username: String?, userId: String) {

        val endPoint = PAPIEndpoint(this.activity.agyliaApplication)

        endPoint.GetUserProfile(username!!, object: Callback<UserProfile> {
            override fun onResponse(call: Call<UserProfile>, response: Response<UserProfile>) {
                if(!response.isSuccessful){
                    //TODO: Show user that they have failed login with bad error code
                    return
                }

                userProfile = response.body()

                // The profile is stored in the field first, because the catalogue callback reads
                // it with !!.
                fetchSignInUserCatalogue(username)
            }

            override fun onFailure(call: Call<UserProfile>, throwable: Throwable) {
                Logger.getInstance().createFlurryLog("HomeActivityController", "Failed to fetch user information $userId")
            }
        })
    }

    fun fetchSignInUserCatalogue(username: String?){
        val catalogueService = this.activity.agyliaApplication.catalogueService
        catalogueService.updateCatalogue(object: CatalogueService.UpdateCatalogueCallback{
            // Runs whatever Boolean the update reports. Realm data is cleared before the sign-in
            // response, profile and user are saved, because clearing afterwards would wipe the new
            // user. The restart comes last so the app reloads with the stored data.
            override fun onUpdateComplete(response: Boolean) {

                val realmDB = activity.realmDB!!
                realmDB.clearRealmData()
                (activity.application as AgyliaApplication).userProfileService.storeUserSigninResponse(
                    signInResponse!!
                )

                (activity.application as AgyliaApplication).userProfileService.saveUserProfileInfo(
                    userProfile!!
                )

                realmDB.saveUser(signInResponse!!)

                activity.restartApp()

            }
        })
    }

    fun checkAuthStatus(user: String, response: AuthResponse?) {

        // A null body throws here on !!. A status with no branch below, e.g. "Pending", does
        // nothing.
        Log.d("AUTH", user + response!!.status)
        when (response.status) {
            "Success" -> signInUser(user)
            "NotFound" -> showNotFoundDialog("")
            "Locked" -> showNotFoundDialog("")
            "InvalidPassword" -> showNotFoundDialog("")
            "RequiresApproval" -> showNotFoundDialog("User requires approval")
        }

    }

    fun logout() {
        // Downloads are cancelled before storage is cleared. getPreferences returns this
        // activity's private preferences, so only those are emptied here.
        activity.agyliaApplication.downloadManager.CancelAllDownloads()
        val realmDB = activity.realmDB
        activity.getPreferences(Context.MODE_PRIVATE).edit().clear().apply()

        realmDB!!.clearRealmData()

        val cookieManager = CookieManager.getInstance()
        // Closing the dialogs, the restart and disabling Firebase all wait for the cookie removal
        // callback, so they happen only after the cookies are gone.
        cookieManager.removeAllCookies(object: ValueCallback<Boolean> {
            override fun onReceiveValue(b: Boolean?) {
                closeDialogs()
                activity.restartApp()
                activity.disableFireBase()
            }
        })
    }

    fun openPdf() {

    }

    /**
     * Lists filesDir/basefolder/toOpen for names ending in html, htm, link, pdf or eml; for
     * example ("config", "help") lists filesDir/config/help. Only the first matching entry is
     * opened. A missing folder gives a null listing and an empty folder gives size 0, and in both
     * cases nothing opens.
     */
    fun openConfig(basefolder: String, toOpen: String) {

        val dir = activity.filesDir
        val path = dir.absolutePath + "/" + basefolder + "/" + toOpen

        val file = File(path)

        val directoryListing = file.listFiles { file ->
            (file.name.endsWith("html")
                    || file.name.endsWith("link")
                    || file.name.endsWith("pdf")
                    || file.name.endsWith("eml")
                    ) || file.name.endsWith("htm")
        }
        if (directoryListing != null && directoryListing.size > 0) {

            // A .link file holds a URL on its first line. A URL containing ".pdf" is wrapped in an
            // online document viewer address before HTMLActivity loads it. A read failure is only
            // printed.
            if (directoryListing[0].name.endsWith("link")) {
                try {
                    var url = FileUtil.readLineFromFile(0, directoryListing[0].absolutePath)

                    if (url.contains(".pdf")) {
                        url = "https://docs.google.com/viewer?url=$url"
                    }
                    val intent = Intent(activity, HTMLActivity::class.java)
                    intent.putExtra("URL", url)
                    activity.startActivity(intent)
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }

            // Local HTML opens by absolute file path in the same HTMLActivity as a remote link.
            if (directoryListing[0].name.endsWith("html") || directoryListing[0].name.endsWith("htm")) {
                val intent = Intent(activity, HTMLActivity::class.java)
                intent.putExtra("URL", directoryListing[0].absolutePath)
                activity.startActivity(intent)
            }

            if (directoryListing[0].name.endsWith("pdf")) {

                // This checks the listed folder, not the PDF itself; the folder exists whenever
                // listFiles returned entries.
                if (file.exists()) {
                    val intent = Intent(activity, PDFViewer::class.java)
                    intent.putExtra("FILE", directoryListing[0].absolutePath)
                    activity.startActivity(intent)
                }
            } else if (directoryListing[0].name.endsWith("eml")) {

                // readEML supplies the recipient in slot 0 and the subject in slot 1. Either can
                // be null when its header is absent.
                val email = directoryListing[0]

                val subjectarr = readEML(email)

                // SENDTO with a bare mailto: URI limits the chooser to email apps, and the
                // recipient and subject come from the extras.
                val intent = Intent(Intent.ACTION_SENDTO)
                intent.data = Uri.parse("mailto:")
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(subjectarr[0]))
                intent.putExtra(Intent.EXTRA_SUBJECT, subjectarr[1])

                activity.startActivity(intent)
            }
        }
    }

    /**
     * Splits each line on ": " and keeps parts[1] for a "To" or "Subject" key; a later header with
     * the same key overwrites an earlier one. For example, "Subject: Hi: all" gives "Hi", because
     * text after a second separator is dropped. An IOException is swallowed and the partly filled
     * array is returned.
     */
    fun readEML(file: File): Array<String?> {

        val subjectandto = arrayOfNulls<String>(2)

        val text = StringBuilder()
        try {
            val br = BufferedReader(FileReader(file))
            var line: String? = br.readLine()
            while (line != null) {
                text.append(line)
                val parts = line.split(": ")
                val elem = parts[0]
                when (elem) {
                    "To" -> subjectandto[0] = parts[1]
                    "Subject" -> subjectandto[1] = parts[1]
                }
                line = br.readLine()
            }

            br.close()
        } catch (e: IOException) {
        }

        return subjectandto

    }

    fun startManageStoreActivity() {
        val intent = Intent(activity, ManageStorageActivity::class.java)
        activity.startActivity(intent)
    }

    /**
     * The domain is built from the configured SSO tenant name. The prefix "access_token=" is
     * stripped, so "access_token=abc" is sent as "abc". On success, upn is preferred for sign-in
     * and nickname is the fallback.
     */
    fun performSSOAuth(access_token: String) {

        val domain = "https://" + activity.agyliaApplication.applicationScope!!.getSsoTenantName() + ".auth0.com"
        val ssoService = SSOService(domain)

        ssoService.getProfileInfo(access_token
            .replace("access_token=", ""), object: Callback<SSOUser> {
            override fun onResponse(call: Call<SSOUser>, response: Response<SSOUser>) {

                Logger.getInstance().createFlurryLog("LoginController", "")

                System.out.print(response.body().toString())

                // Failed responses show the HTTP message. A network failure is only logged and the
                // user sees no dialog.
                if(!response.isSuccessful){
                    showNotFoundDialog(response.message())
                    return
                }

                if (response.body()!!.upn != null) {
                    signInUser(response.body()!!.upn)
                } else {
                    signInUser(response.body()!!.nickname)
                }


            }

            override fun onFailure(call: Call<SSOUser>, t: Throwable) {

                Logger.getInstance().createFlurryLog("LoginController", t.toString())

            }
        })
    }

    fun performAuthenticate(username: String, password: String) {

        val positivebtnBundle = Bundle()

        positivebtnBundle.putString("USERNAME", username)
        positivebtnBundle.putString("PASSWORD", password)

        // The processing screen is pushed before the request, so it is the current destination
        // when a result arrives.
        showProcessLoginDialog("Processing login request...")

        val auth = AuthenticatorService(activity.agyliaApplication)

        // trim { it <= ' ' } strips spaces and control characters for the auth call only.
        // checkAuthStatus receives the untrimmed name, and signInUser trims it again.
        auth.AuthUser(AuthCallBody(username.trim { it <= ' ' }, password), object : Callback<AuthResponse> {
            override fun onResponse(call: Call<AuthResponse>, response: Response<AuthResponse>) {

                if(!response.isSuccessful){
                    showNotFoundDialog(response.message())
                    return
                }

                checkAuthStatus(username, response.body())

            }

            override fun onFailure(call: Call<AuthResponse>, t: Throwable) {

                showNotFoundDialog(t.toString())

            }
        })
    }

    /**
     * A null user does nothing apart from cancelling downloads. The untrimmed name is stored as
     * userName, while the trimmed name and the returned userId go to the profile fetch.
     */
    fun signInUser(user: String?) {

        activity.agyliaApplication.downloadManager.CancelAllDownloads()
        val auth = AuthenticatorService(activity.agyliaApplication)

        if (user != null) {
            auth.SignInUser(user.trim(), object : Callback<SignInResponse> {
                override fun onResponse(call: Call<SignInResponse>, response: Response<SignInResponse>) {
                    if(!response.isSuccessful){

                        showNotFoundDialog(response.message())
                        return
                    }

                    signInResponse = response.body()
                    signInResponse!!.userName = user

                    getUserProfile(user.trim(), signInResponse!!.userId)

                }

                override fun onFailure(call: Call<SignInResponse>, t: Throwable) {

                    showNotFoundDialog(t.toString())

                }
            })
        }
    }

    fun toggle(visible: Boolean) {

        // The as? cast turns this into a no-op when no fragment has the "login_dialog" tag or it
        // is of another type.
        val frag = activity.fragmentManager.findFragmentByTag("login_dialog")
        (frag as? AuthLoginDialogFragment)?.toggleAuthButton(visible)

    }


}
