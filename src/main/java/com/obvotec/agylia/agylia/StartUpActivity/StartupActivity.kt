/*
 * Drives the startup screen and chooses where the app goes next from connectivity and stored data.
 * onCreate clears cached resources and translations when the device language differs from the
 * stored one, saves the language and builds the StartupController that later calls depend on. Each
 * resume shows the splash, then after a second registers the connectivity receiver. Online, the
 * receiver opens the loading fragment; offline, it goes to the offline path or the start activity
 * depending on whether the Realm database is empty. onPause cancels a pending registration and
 * unregisters the receiver.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.util.Log

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.FileUtil

import io.realm.Realm

import java.io.File

class StartupActivity : BaseActivity() {

    internal var SPLASH_SHOWN: Boolean = false
        private set
    internal lateinit var startupController: StartupController
    internal val PREFS_NAME: String = "MyPrefsFile"
    private val handler = Handler()

    private val networkChangeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Registering for this sticky broadcast delivers the current state at once, so the
            // first call picks the next screen. Later broadcasts while loading leave it running.
            if(isNetworkAvailable()) {
                if (supportFragmentManager.findFragmentById(R.id.your_placeholder) !is StartUpFragment)
                    startupController.showLoadingFragment()
            } else {
                // The !! throws if realmDB is null when an offline broadcast arrives.
                val realmDB = this@StartupActivity.realmDB!!

                if (realmDB.realm.isEmpty) {
                    // load offline data
                    startupController.goToOffline()
                } else {
                    // go into app
                    startupController.goToStartActivity()
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login_activity_layout)
        Realm.init(this)
        supportActionBar!!.setTitle(R.string.app_name)
        val settings: SharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var currentLocale = resources.configuration.locale.language

        // For example, a stored LOCALE of en with the device now in de deletes both cached paths,
        // while matching languages keep them.
        if(currentLocale != settings.getString("LOCALE", ""))
        {
            agyliaApplication.translationMap.clear()
            val agyliaResourceDir = File(filesDir?.absolutePath + "/agylia-app-resources")
            val localizableFile = File(filesDir?.absolutePath + "/locales.bundle/Localizable.strings")
            FileUtil.deleteRecursive(agyliaResourceDir)
            FileUtil.deleteRecursive(localizableFile)
        }
        // commit writes synchronously, so the stored language is in place before the next launch
        // compares against it.
        settings.edit().putString("LOCALE", currentLocale).commit()
        startupController = StartupController(this)
    }

    override fun onResume() {
        super.onResume()
        supportActionBar!!.setTitle(R.string.app_name)
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        val settings: SharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        startupController.showSplashScreen()
        // Delaying registration by 1000 ms keeps the splash up for at least a second before the
        // sticky first broadcast picks the next screen.
        handler.postDelayed({
            settings.edit().putBoolean("my_first_time", false).commit()
            registerReceiver(networkChangeReceiver, intentFilter)
        }, 1000)
    }

    override fun onPause() {
        super.onPause()
        // onPause can run before the delayed registration, which is then cancelled, and
        // unregistering a receiver that isn't registered throws; the error is only logged.
        handler.removeCallbacksAndMessages(null)
        try {
            unregisterReceiver(networkChangeReceiver)
        } catch (e: Exception) {
            Log.e("StartupActivity", "networkChangeReceiver")
        }
    }
}
