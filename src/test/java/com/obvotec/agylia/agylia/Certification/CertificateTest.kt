/*
 * Runs Robolectric tests of the certificates screen on the Phone rule. A helper launches the app,
 * waits for Home, signs in through the login controller and opens the certificates list. Each test
 * then waits on the rendered screen text. One test expects the placeholder row for a learner
 * without certificates. The other taps a certificate, waits for its PDF to be fetched and drawn,
 * and shares that page as a PNG through an intent that leaves the app.
 */
package com.obvotec.agylia.agylia.Certification

import android.content.Intent
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertificateTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    private fun certificatesOf(user: String, password: String) {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        val login = (phone.current as HomeActivity).loginController
        login.showLoginDialog(false)
        // The pump gives the login dialog time to show before the credentials are submitted.
        phone.pump(0.5)
        login.performAuthenticate(user, password)
        // Home being current is not enough here; the wait ends only once the profile service
        // reports a signed-in user.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && app.userProfileService.isSignedIn() })
        (phone.current as HomeActivity).loginController.showCerts()
    }

    @Test fun aLearnerWithoutCertificatesSeesTheEmptyRow() {
        certificatesOf("frank", "Frank#2026")
        // The screen dump is the assertion message, so a timeout shows what was on screen instead.
        assertTrue(phone.screen(), phone.waitFor(40.0) { phone.screen().contains("[cert_name] No certificates yet") })
    }

    @Test fun theLearnersCertificatesAreListedAndATapShowsThatPdfToShare() {
        certificatesOf("alice", "Alice#2026")
        assertTrue(phone.screen(), phone.waitFor(40.0) { phone.screen().contains("Fire Marshal") && phone.screen().contains("Oct 14, 2026") })
        assertTrue(phone.tap("Fire Marshal"))
        assertTrue(phone.waitFor { phone.current is PDFRenderActivity })
        // that certificate's PDF is fetched and its first page shown
        val pdf = File(app.filesDir, "test.pdf")
        // The file is checked by its content as well as by its existence, so a leftover test.pdf
        // of another certificate does not pass.
        assertTrue(phone.waitFor { pdf.exists() && pdf.readText().contains("Reference: FM-101") })
        val shown = phone.current as PDFRenderActivity
        // A non-null bitmap means the activity has rendered a page of the fetched file.
        assertTrue(phone.waitFor { shown.mBitmap != null })
        // and shared as a picture
        assertTrue(phone.tap("share_action"))
        // The send intent travels inside EXTRA_INTENT of the last intent that left the app, so it
        // is unwrapped before its action and type are checked.
        val share = phone.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/png", share.type)
        // The shared picture must be a non-empty file in the cache's images folder.
        assertTrue(File(app.cacheDir, "images/image.png").length() > 0)
    }
}
