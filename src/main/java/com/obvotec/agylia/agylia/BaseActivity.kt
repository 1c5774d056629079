/*
 * Shared base for the app's activities: it opens a Realm wrapper in onCreate and closes its realm
 * in onDestroy, rebuilds the stored user profile from Realm records, registers the device for push
 * messages once a Firebase instance token arrives, relaunches the launch activity after sign-in or
 * a locale change, and looks up on-screen text in the application's translation map. Subclasses
 * share fields such as controller, loginController and userProfile, and super.onCreate must run
 * before userProfileFromRealm is read, because that getter asserts realmDB is set.
 */
package com.obvotec.agylia.agylia

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController

import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.Data.User.UserProfileEntry
import com.obvotec.agylia.agylia.HomeActivity.HomeActivityController
import com.obvotec.agylia.agylia.LoginFlow.LoginController
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpoint
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.FirebaseApp
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult

open class BaseActivity : AppCompatActivity() {

    var realmDB: RealmDB? = null
    /**
     * Reading this or loginController before a subclass assigns it throws, since nothing here sets
     * either.
     */
    lateinit var controller: HomeActivityController
    lateinit var loginController: LoginController
    var userProfile: UserProfile? = null
    var navController: NavController? = null
    var forceUpdateUser: Boolean = false
    var needsToOpen: Boolean = false
    /**
     * Cached so setupLangReceiver registers at most one locale-change receiver per activity
     * instance.
     */
    var mLangReceiver: BroadcastReceiver? = null


    open fun downloadComplete() {}
    fun disableFireBase() {}

    val agyliaApplication: AgyliaApplication
        get() = this.application as AgyliaApplication


    /**
     * A null NetworkInfo, meaning no active network, gives false, as does a network that exists
     * but is not connected.
     */
    fun isNetworkAvailable():Boolean {
        val connectivityManager: ConnectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = connectivityManager.getActiveNetworkInfo()
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * On the first call this creates a receiver that restarts the app on any system locale change
     * and registers it; later calls return the same receiver without registering again.
     */
    protected open fun setupLangReceiver(): BroadcastReceiver? {
        if(mLangReceiver == null) {
            mLangReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    restartApp()
                }
            }

            val filter: IntentFilter = IntentFilter(Intent.ACTION_LOCALE_CHANGED)
            registerReceiver(mLangReceiver, filter)
        }

       return mLangReceiver
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.login_activity_layout)

        //Init Realm
        realmDB = RealmDB(this)
    }

    override fun onDestroy() {
        super.onDestroy()

        if(realmDB != null)
            realmDB?.realm?.close()
    }

    open fun finishedSignInProcess() {
        // The launch intent is asserted non-null; with CLEAR_TOP, a launch activity already in the
        // task comes to the front and the activities above it are finished.
        val intent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Reads the UserProfile Class, and the UserProfileEntry class from Realm and recreates the UserProfile class.
     * Esentially this method checks Realm to see if a furture copy of the UserProfile has been saved.
     */
    val userProfileFromRealm: UserProfile? get() {

        // profile is null when no UserProfile is stored, and the entries loop then writes nothing,
        // but the next query still throws if realmDB is unset.
        val profile = realmDB?.realm?.where(UserProfile::class.java)?.findFirst()
        val entries = realmDB!!.realm.where(UserProfileEntry::class.java).findAll()

        val entryList = entries.toList()
        // Each stored entry is put into the profile map as strings, so a later entry with a
        // duplicate key overwrites an earlier one.
        entryList.forEach {

            profile?.profile?.put(it.key.toString(), it.value.toString())
        }

        return profile
    }


    fun registerInBackground(userProfile: UserProfile, activity: BaseActivity) {

        FirebaseApp.initializeApp(activity)

        //Connect to firebase
        val instanceId = FirebaseInstanceId.getInstance()
        // The token arrives asynchronously; on failure only a warning is logged and no
        // registration happens.
        instanceId.getInstanceId().addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("FCM_TOKEN", "getInstanceId failed", task.getException());
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val instanceIdResult: InstanceIdResult? = task.getResult()
            val token = instanceIdResult?.token
            Log.d("FCM_TOKEN", token);

            // Kept on the application so other code can read the token after this callback.
            agyliaApplication.fbToken = token

            val platCode = agyliaApplication.applicationScope?.getName()
            (activity.application as AgyliaApplication).userProfileInfo

            val endPoint = PAPIEndpoint(this.agyliaApplication)

            // platCode and token are asserted non-null, so a missing application scope or token
            // throws inside this callback.
            endPoint.RegisterDevice("GCM", platCode!!, userProfile.ref, token!!)

        });
    }

    fun restartApp() {
        val intent = baseContext.packageManager
            .getLaunchIntentForPackage(baseContext.packageName)!!
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    fun translateView(view: TextView) {

        val str = view.text.toString()
        // Characters outside letters, digits, whitespace and the listed punctuation are stripped
        // and the rest is lowercased before lookup, so "Hello!" and "hello!" share a key while
        // "Café" is looked up as "caf".
        var regex = "[^a-zA-Z0-9\\s\\-(\")(\\n)\\[\\]:;.,?!+]"
        val r = Regex(regex)
        val cleanStr = r.replace(str, "")
        val map = (applicationContext as AgyliaApplication).translationMap
        // On a miss the view keeps its text and the original text is logged.
        if(map.containsKey(cleanStr.toLowerCase())) {
            view.setText(map.getValue(cleanStr.toLowerCase()))
        } else
            Log.v("TRANSLATION_MISSING", view.text.toString())
    }

    fun translateString(string: String): String {

        // This set lacks brackets, colon and semicolon, unlike translateView's, so "Note: x" is
        // looked up as "note x"; on a miss the input comes back unchanged.
        var regex = "[^a-zA-Z0-9\\s\\-(\\n)\".,?!+]"
        val r = Regex(regex)
        val cleanStr = r.replace(string, "")

        val map = (applicationContext as AgyliaApplication).translationMap
        if(map.containsKey(cleanStr.toLowerCase())) {
            return map.getValue(cleanStr.toLowerCase())
        } else
            Log.v("TRANSLATION_MISSING", string)

        return string
    }

    fun canEditProfile(): Boolean {
        // Throws if applicationConfig has not been loaded, since it is asserted non-null.
        return (applicationContext as AgyliaApplication).applicationConfig!!.getEditProfile()
    }
}
