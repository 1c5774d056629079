/*
 * Covers starts with no network and starts with failing config or resource calls. Offline with
 * nothing stored, the app shows OfflineActivity until the network returns; with data stored by an
 * earlier online start, it opens Home from that data. Other tests check that a missing language
 * pack clears the earlier pack's strings, that a failed config call leaves the loading fragment
 * with an empty Realm, and that refused resource downloads still reach the stored Home.
 * stalledStart restarts with a ConsulService for an app name that does not exist, so the test can
 * drive the controller's resource steps by hand.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import com.google.gson.Gson
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Application.ApplicationScope
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.OfflineActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.ConfigServices.ConsulService
import com.obvotec.agylia.agylia.Util.DownloadResources
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class OfflineStartTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    @Test fun offlineFirstStartShowsOfflineUntilTheNetworkComesBack() {
        phone.network(false)
        phone.launch()
        assertTrue(phone.waitFor { phone.current is OfflineActivity })
        assertTrue(phone.screen().contains(app.getString(R.string.offline_message)))
        // Turning the network on is enough to move on to Home without another launch.
        phone.network(true)
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
    }

    @Test fun offlineStartWithStoredDataOpensTheStoredHome() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        phone.network(false)
        // Lets the offline change settle before the restart.
        phone.pump(0.5)
        phone.restart()
        assertTrue(phone.waitFor { phone.current is HomeActivity })
        // The scope name and theme colour come from the data stored by the first start.
        assertEquals("demo", app.getApplicationScope()!!.getName())
        assertEquals("#1E6FB8", app.getAppTheme()!!.primaryColor)
        // offline, Home moves to the storage screen and stays in Home
        assertTrue(phone.waitFor { phone.screen().contains("fragment ManageStorageFragment") })
        // waitFor returns false, so Home was never left during these three seconds.
        assertFalse(phone.waitFor(3.0) { phone.current !is HomeActivity })
    }

    @Test @Config(qualifiers = "fr")
    fun packTranslationsReplaceTextsAndANewLanguageIsNoticedAtTheNextStart() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // Accueil comes from the French pack.
        assertTrue(phone.waitFor { phone.screen().contains("Accueil") })
        // no pack for German (its .sha is missing): the French strings go, Home opens once with the built-in texts
        RuntimeEnvironment.setQualifiers("de")
        phone.restart()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Home") })
        assertFalse(phone.screen().contains("Accueil"))
        // The French pack's strings file is gone from filesDir.
        assertFalse(File(app.filesDir, "locales.bundle/Localizable.strings").exists())
    }

    @Test fun aFailedConfigCallLeavesStartupOnTheLoadingScreen() {
        val startup = phone.launch() as StartupActivity
        // Swapped right after launch, so the controller's calls use an app name that does not
        // exist.
        startup.startupController.consulService = ConsulService(startup, "no-such-app")
        // Two unSuccessful log entries from ConsulService mark both failed calls.
        assertTrue(phone.waitFor { ShadowLog.getLogsForTag("ConsulService").count { "unSuccessful" in it.msg } == 2 })
        assertTrue(phone.current is StartupActivity && phone.screen().contains("fragment StartUpFragment"))
        // Nothing was stored in Realm.
        assertTrue(startup.realmDB!!.realm.isEmpty)
    }

    @Test fun aRefusedResourceDownloadStillOpensTheStoredHome() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // the address of the resources' SHA is refused (a wrong key)
        var startup = stalledStart()
        // The Gson round trip makes a copy, so setting the wrong key leaves the app's own scope
        // untouched.
        val scope = Gson().fromJson(Gson().toJson(app.getApplicationScope()), ApplicationScope::class.java).apply { setApiKey("wrong") }
        startup.startupController.fetchSHAResources(scope)
        // Home still opens from the stored data.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // the resource pack's download is refused
        startup = stalledStart()
        // Run directly on the stalled startup, with the pack's address and the zip name as
        // arguments.
        DownloadResources(startup, startup.startupController).execute("https://consul.registry.example/no-such-pack", "res.zip")
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
    }

    /** A restart whose config calls fail, so it stays on the loading screen. */
    private fun stalledStart(): StartupActivity {
        // restart returns the new activity, which starts as StartupActivity.
        val startup = phone.restart() as StartupActivity
        startup.startupController.consulService = ConsulService(startup, "no-such-app")
        assertTrue(phone.waitFor { phone.screen().contains("fragment StartUpFragment") })
        return startup
    }
}
