/*
 * Checks the password reset flow. Before each test the app launches signed out, the login dialog
 * is opened from the Sign in tile and its reset button tapped, so every test starts on the reset
 * form. One test sends a reset for a known user and follows Done back to login. The other checks
 * that submit follows the username field and that a failed call shows its reason.
 */
package com.obvotec.agylia.agylia.LoginFlow

import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class ResetPasswordTest {
    @get:Rule val phone = Phone()

    @Before fun openReset() {
        phone.launch()
        // Waiting for Create an account as well as HomeActivity ensures Home shows the signed-out
        // tiles before Sign in is tapped.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Create an account") })
        assertTrue(phone.tap("Sign in"))
        assertTrue(phone.waitFor { phone.find("reset_pass_btn") != null })
        assertTrue(phone.tap("reset_pass_btn"))
        assertTrue(phone.waitFor { phone.find("submitButton") != null })
    }

    @Test fun aUserNameSendsTheResetAndShowsTheFinishedPage() {
        phone.type("user_name_txt", "alice")
        assertTrue(phone.tap("submitButton"))
        assertTrue(phone.waitFor { phone.screen().contains("A password reset email has been sent") })
        // Done leads back to the login form.
        assertTrue(phone.tap("done_btn"))
        assertTrue(phone.waitFor { phone.find("login_btn") != null })
    }

    @Test fun anEmptyFieldKeepsSubmitDisabledAndAFailedCallSaysSo() {
        assertTrue(phone.waitFor { !phone.find("submitButton")!!.isEnabled })
        phone.type("user_name_txt", "x")
        assertTrue(phone.find("submitButton")!!.isEnabled)
        phone.type("user_name_txt", "")
        // Clearing the field disables submit again.
        assertFalse(phone.find("submitButton")!!.isEnabled)
        // the server knows no such user: 404
        phone.type("user_name_txt", "nobody")
        assertTrue(phone.tap("submitButton"))
        // The failure appears in process_txt with the error's reason phrase.
        assertTrue(phone.waitFor { phone.screen().contains("[process_txt] Not Found") })
    }
}
