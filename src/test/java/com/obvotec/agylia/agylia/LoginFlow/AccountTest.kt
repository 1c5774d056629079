/*
 * Tests the account screen and the legal documents on the sign-in dialog, and checks that logout
 * clears the session. home launches to the signed-out Home, and openAccount signs in through the
 * login controller and reaches AccountDialogFragment through the tiles' user button. opens taps a
 * row, checks which viewer activity opened and its intent extra, then returns to the same
 * activity.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.content.Intent
import android.webkit.CookieManager
import androidx.recyclerview.widget.RecyclerView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.HTMLActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val phone = Phone()
    /**
     * A getter, so each use reads the application from the phone's current state.
     */
    private val app get() = phone.app as AgyliaApplication

    private fun home(): HomeActivity {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Create an account") })
        return phone.current as HomeActivity
    }

    /** Signs in through the app's controller, then opens the account screen from the avatar on the tiles. */
    private fun openAccount(user: String): HomeActivity {
        val first = home()
        first.loginController.signInUser(user)
        // Sign-in restarts Home, so the wait requires a new HomeActivity instance as well as a
        // signed-in profile.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.current !== first && app.userProfileService.isSignedIn() })
        assertTrue(phone.tap("Explore"))
        assertTrue(phone.waitFor { phone.find("user_btn") != null })
        assertTrue(phone.tap("user_btn"))
        assertTrue(phone.waitFor { phone.screen().contains("fragment AccountDialogFragment") })
        return phone.current as HomeActivity
    }

    /** Taps the row, expects [viewer] with its extra ending in [file], and goes back. */
    private fun opens(row: String, viewer: Class<*>, extra: String, file: String) {
        val home = phone.current
        assertTrue(row, phone.tap(row))
        assertTrue(row, phone.waitFor { viewer.isInstance(phone.current) })
        val value = phone.current!!.intent.getStringExtra(extra)!!
        assertTrue(value, value.endsWith(file))
        phone.back()
        // Waiting for the same activity instance ensures the next opens call starts from this
        // screen, not from a half-closed viewer.
        assertTrue(phone.waitFor { phone.current === home })
    }

    @Test fun theAccountScreenShowsTheUserAndOpensDocumentsCertificatesAndStorage() {
        openAccount("alice")
        val screen = phone.screen()
        assertTrue(screen, screen.contains("[user_name_txt] Alice Archer") && screen.contains("[user_email_txt] alice"))
        opens("Help", HTMLActivity::class.java, "URL", "/user-info/Help/help.html")
        // the user scrolls the list to its second row
        phone.current!!.findViewById<RecyclerView>(R.id.config_list).scrollToPosition(1)
        assertTrue(phone.screen(), phone.waitFor { phone.tap("Contact support") })
        val mail = phone.outside.last()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The support mail is a SENDTO intent carrying a single recipient and a fixed subject.
        assertArrayEquals(arrayOf("support@agylia-demo.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Help with the app", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(phone.tap("certBtn"))
        assertTrue(phone.waitFor { phone.screen().contains("fragment CertificateFragment") })
        phone.back()
        assertTrue(phone.waitFor { phone.screen().contains("fragment AccountDialogFragment") })
        // The id is spelled as it is in the layout.
        assertTrue(phone.tap("manage_storate_btn"))
        assertTrue(phone.waitFor { phone.current is ManageStorageActivity })
    }

    @Test fun theLegalDocumentsOnTheLoginDialogEachOpenTheirViewer() {
        home()
        assertTrue(phone.tap("Sign in"))
        assertTrue(phone.waitFor { phone.find("Code of conduct") != null })
        opens("Terms of use", HTMLActivity::class.java, "URL", "/legal-info/Terms of use/terms.html")
        // This document is expected to open as a URL through an online document viewer, not as a
        // local file, unlike the other two.
        opens("Privacy notice", HTMLActivity::class.java, "URL", "docs.google.com/viewer?url=https://www.example.com/privacy.pdf")
        // PDF documents go to PDFViewer with the path in FILE, not to HTMLActivity with URL.
        opens("Code of conduct", PDFViewer::class.java, "FILE", "/legal-info/Code of conduct/conduct.pdf")
    }

    @Test fun logoutClearsTheUserAndCookiesAndRestartsSignedOut() {
        val signedIn = openAccount("bob")
        val cookies = CookieManager.getInstance()
        // A cookie is set first so that its removal by logout can be observed.
        cookies.setCookie("https://cdn.example/", "access_token=t")
        assertTrue(phone.tap("logout_btn"))
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.current !== signedIn && phone.screen().contains("Create an account") })
        assertFalse(app.userProfileService.isSignedIn())
        // Logout must clear the stored signed-in user in RealmDB as well as the service state.
        assertNull(RealmDB(app).getSignedInUser())
        assertNull(cookies.getCookie("https://cdn.example/"))
    }
}
