/*
 * Checks how push messages are handled once Home is up. Each push is stored through RealmDB,
 * posted to the system tray and counted on the notification tab's badge, and opening it from the
 * tray or the list opens the linked item. home() launches and waits for HomeActivity. badge()
 * reads the bottom navigation's badge count and gives 0 when there is no badge or it is hidden.
 * Other tests cover a legacy GCM message, the list order and read state, and the messaging token
 * reaching the server's record after sign-in.
 */
package com.obvotec.agylia.agylia.Notifications

import android.app.Notification
import android.app.NotificationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.NotificationFragment.NotificationListAdaptor
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    private fun home(): HomeActivity {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        return phone.current as HomeActivity
    }

    private fun badge() = (phone.current as HomeActivity).findViewById<BottomNavigationView>(R.id.navigation)
        .getBadge(R.id.notification_fragment_nav)?.takeIf { it.isVisible }?.number ?: 0

    @Test fun aPushIsStoredPostedCountedAndItsTapOpensTheItem() {
        home()
        phone.push(mapOf("title" to "New policy", "message" to "Read the new policy", "content_ref" to "item-pdf"))
        // single() fails the test unless exactly one notification was stored.
        val stored = RealmDB(app).fetchNotifications().single()
        // The stored push keeps its title, message and content reference, and starts unread.
        assertEquals(listOf("New policy", "Read the new policy", "item-pdf", false), listOf(stored.title, stored.message, stored.contentRef, stored.read))
        // The tray entry is read through Robolectric's shadow NotificationManager.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New policy", posted.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(phone.waitFor { badge() == 1 })
        assertTrue(phone.openNotification())
        // item-pdf opens the item titled Health and safety policy.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Health and safety policy") })
    }

    @Test fun aLegacyGcmMessageIsPostedUnderTheAppsName() {
        home()
        // The payload has only a "default" entry, so the posted title is the app's name and the
        // text is that entry.
        phone.gcm(mapOf("default" to "Maintenance tonight"))
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf(app.getString(R.string.app_name), "Maintenance tonight"),
            listOf(posted.extras.getString(Notification.EXTRA_TITLE), posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()))
    }

    @Test fun theListShowsNewestFirstAndATapMarksItReadAndOpensTheItem() {
        home()
        phone.push(mapOf("title" to "Hello", "message" to "Welcome aboard"))
        phone.push(mapOf("title" to "New policy", "message" to "Read the new policy", "content_ref" to "item-pdf"))
        // Two unread pushes give a badge of 2.
        assertTrue(phone.waitFor { badge() == 2 })
        assertTrue(phone.tap("notification_fragment_nav"))
        assertTrue(phone.waitFor { phone.screen().contains("fragment NotificationFragment") })
        val list = phone.current!!.findViewById<RecyclerView>(R.id.notification_list)
        val rows = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.notification_txt).text.toString() }
        // The newer push, sent second, is the first row.
        assertEquals(listOf("Read the new policy", "Welcome aboard"), rows)
        assertTrue(phone.tap("Read the new policy"))
        assertTrue(phone.waitFor { phone.screen().contains("Health and safety policy") })
        // Reversed, the tapped newer notification comes first and is read while the older one is
        // not, so the badge drops to 1.
        assertEquals(listOf(true, false), RealmDB(app).fetchNotifications().reversed().map { it.read })
        assertEquals(1, badge())
        // a row bound to the plain notification, then to the linked one, shows the link's mark again
        val adapter = list.adapter as NotificationListAdaptor
        // Index 2 of compoundDrawables is the right-hand drawable, which must be set again after
        // the holder is rebound from the plain row.
        val holder = adapter.createViewHolder(list, 0)
        adapter.bindViewHolder(holder, 1)
        adapter.bindViewHolder(holder, 0)
        assertNotNull(holder.dateView.compoundDrawables[2])
        // the older notification in the tray still opens the app
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.extras.getString(Notification.EXTRA_TITLE) == "Hello" }.contentIntent.send()
    }

    @Test fun theMessagingTokenIsRegisteredAfterSignIn() {
        val login = home().loginController
        // Opens the login dialog and lets it settle before signing in directly through the
        // controller.
        login.showLoginDialog(false)
        phone.pump(0.5)
        login.performAuthenticate("alice", "Alice#2026")
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && app.userProfileService.isSignedIn() })
        // the stand-in server's record of alice
        val server = ClassLoader.getSystemClassLoader().loadClass("stubs.server.StubServer")
        val platform = server.getDeclaredField("platform").apply { isAccessible = true }.get(null)
        val user = platform.javaClass.getDeclaredMethod("user", String::class.java).apply { isAccessible = true }
        // Waits until a token exists and the server's record for alice, as a string, contains it.
        assertTrue(phone.waitFor(30.0) { app.fbToken != null && user.invoke(platform, "alice").toString().contains(app.fbToken!!) })
    }
}
