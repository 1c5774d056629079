/*
 * Checks the online start and a few startup edge cases. launch returns the StartupActivity, which
 * shows SplashFragment first and, once the config is loaded, hands over to HomeActivity on the
 * signed-out tiles. Other tests check that a connectivity change during loading creates Home only
 * once and that leaving early leaves no StartupActivity receiver registered. They also check that
 * a replacement is applied only once, and that lookups of missing keys or services give nothing.
 */
package com.obvotec.agylia.agylia.StartUpActivity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextView
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Service.DiscoverableService
import com.obvotec.agylia.agylia.Service.PAPIEndpoint.PAPIEndpointAPI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    @Test fun onlineStartGoesFromTheSplashThroughTheConfigToHome() {
        val startup = phone.launch() as StartupActivity
        // The splash is in place right after launch, before any wait.
        assertTrue(startup.supportFragmentManager.findFragmentById(R.id.your_placeholder) is SplashFragment)
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // the settings have tile sets, so Home starts on the tiles for a signed-out user
        assertTrue(phone.waitFor(20.0) { phone.screen().contains("fragment TileFragment") && phone.screen().contains("Create an account") })
    }

    @Test fun aConnectivityChangeWhileLoadingOpensHomeOnce() {
        // Counts every HomeActivity created, through callbacks registered before launch so none is
        // missed.
        val homes = ArrayList<Activity>()
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, state: Bundle?) { if (activity is HomeActivity) homes += activity }
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        phone.launch()
        assertTrue(phone.waitFor { phone.screen().contains("fragment StartUpFragment") })
        // A network-on event arrives while StartUpFragment is loading, and Home must still be
        // created only once.
        phone.network(true)
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // The extra time lets a second Home appear, if there is one, before counting.
        phone.pump(5.0)
        assertEquals(1, homes.size)
    }

    @Test fun leavingWithinASecondOfTheSplashLeavesNoReceiverRegistered() {
        phone.launch()
        // Back right after launch leaves within a second of the splash.
        phone.back()
        phone.pump(2.0)
        // Inner classes of StartupActivity carry its class name as a prefix, so this covers its
        // receivers too.
        assertTrue(shadowOf(app).registeredReceivers.none { it.broadcastReceiver.javaClass.name.startsWith(StartupActivity::class.java.name) })
    }

    @Test fun aReplacementThatIsItselfAKeyIsSetOnce() {
        app.replacementMap["home"] = "Home"
        val view = TranslatedTextView(app).apply { text = "Home" }
        // translate runs once, and the text must stay exactly Home.
        view.translate()
        assertEquals("Home", view.text.toString())
    }

    @Test fun lookupsOfWhatIsNotThereGiveNothing() {
        phone.launch()
        val db = RealmDB(app)
        // Each lookup of a missing key returns null.
        assertNull(db.getBaseCatalogueItemViaKey("no-such-key"))
        assertNull(db.getBaseCatalogueItemViaContentKey("no-such-id"))
        assertNull(db.fetchNotificationViaKey("no-such-key"))
        // a service with no instances in the catalog
        var found = false
        // An anonymous subclass that names a service absent from the catalogue; find calls
        // getService with a callback that sets found.
        object : DiscoverableService<PAPIEndpointAPI>(app, PAPIEndpointAPI::class.java) {
            override fun getServiceName() = "no-such-service"
            fun find() = getService { found = true }
        }.find()
        // Three seconds give the lookup time to call back; found stays false because no instance
        // exists.
        phone.pump(3.0)
        assertFalse(found)
    }
}
