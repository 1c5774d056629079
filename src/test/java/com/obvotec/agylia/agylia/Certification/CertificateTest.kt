package com.obvotec.agylia.agylia.Certification

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.PDFRenderActivity
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CertificateTest {
    private val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    @Test fun theLearnersCertificatesAreListedAndATapFetchesThatPdf() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        val login = (phone.current as HomeActivity).loginController
        login.showLoginDialog(false)
        phone.pump(0.5)
        login.performAuthenticate("alice", "Alice#2026")
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && app.userProfileService.isSignedIn() })
        (phone.current as HomeActivity).loginController.showCerts()
        assertTrue(phone.screen(), phone.waitFor(40.0) { phone.screen().contains("Fire Marshal") && phone.screen().contains("Oct 14, 2026") })
        assertTrue(phone.tap("Fire Marshal"))
        assertTrue(phone.waitFor { phone.current is PDFRenderActivity })
        // that certificate's PDF is fetched (no PDF engine renders it here)
        val pdf = File(app.filesDir, "test.pdf")
        assertTrue(phone.waitFor { pdf.exists() && pdf.readText().contains("Reference: FM-101") })
    }
}
