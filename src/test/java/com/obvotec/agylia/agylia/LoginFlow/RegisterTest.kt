/*
 * Drives the account registration flow on a simulated phone through the Phone rule. It launches
 * the app, taps the Create an account tile, fills the profile form, picks interests in a checkbox
 * dialog and looks up a postcode in the map dialog. The helpers openForm, fill and lookUp must run
 * in that order, since fill and lookUp act on the form that openForm waits for. Each test then
 * checks Next's enabled state against the form's rules and the confirm screen's summary. It also
 * checks what the server answers: a created account that signs in with its profile, a 404 for an
 * unknown status, or a refusal message.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.widget.EditText
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.CustomUi.TranslatedTextInputLayout
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LoginFlow.Register.ConfirmRegisterFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show each list whole
class RegisterTest {
    /**
     * JUnit builds a new test instance per test, so each test gets its own Phone, and every helper
     * below acts on it.
     */
    @get:Rule val phone = Phone()
    /**
     * A getter, so each read sees Next's state after the latest typing or tap; the !! makes the
     * test fail at once if the button is not on screen.
     */
    private val next get() = phone.find("nextbtn")!!.isEnabled

    /** From the start to the form built from the server's profile fields, through the Home tile. */
    private fun openForm() {
        phone.launch()
        // The first start has to load the config, so this wait is 90 seconds, longer than the
        // waits here that pass no timeout.
        assertTrue(phone.waitFor(90.0) { phone.screen().contains("Create an account") })
        phone.tap("Create an account")
        // Postcode and Interests appear only once the profile fields have arrived, so waiting for
        // both proves the full form is built rather than the bare username and password form.
        assertTrue(phone.waitFor { phone.find("Postcode") != null && phone.find("Interests") != null })
    }

    /**
     * First and last name are fixed, so the confirm summary in the first test expects Nora and
     * Newman whatever the caller passes.
     */
    private fun fill(username: String, password: String, mail: String) {
        phone.type("username", username)
        phone.type("password", password)
        phone.type("First name", "Nora")
        phone.type("Last name", "Newman")
        phone.type("Email address", mail)
    }

    /** The postcode field opens the map dialog; its search looks the postcode up and fills the field. */
    private fun lookUp(postcode: String) {
        // the device is where no postcode is near (its own lookup finds none)
        shadowOf(phone.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is set before Postcode is tapped, so the dialog finds it when it opens; the
        // typed search at the end of this helper is what fills the field.
        shadowOf(phone.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = 0.0 })
        phone.tap("Postcode")
        // postcode_txt belongs to the dialog, so its presence shows the dialog is open before
        // anything is typed.
        assertTrue(phone.waitFor { phone.find("postcode_txt") != null })
        phone.type("postcode_txt", postcode)
        phone.tap("search_btn")
    }

    @Test fun registrationFromTheTileCreatesTheAccountAndTheNewUserSignsIn() {
        openForm()
        fill("nora", "Nora#2026", "nora@agylia-demo.example")
        phone.tap("Interests")
        // The two checked boxes end up as the interests value "Safety, Wellbeing", checked later
        // on the confirm screen and in the stored profile.
        phone.tap("checkBox#1")
        phone.tap("checkBox#4")
        phone.tap("okay_btn")
        lookUp("EH1 1YZ")
        // fieldEditText#4 is the form's postcode field; the wait holds until the search result has
        // been written back into it.
        assertTrue(phone.waitFor { (phone.find("fieldEditText#4") as EditText).text.toString() == "EH1 1YZ" })
        // Closes the map dialog and returns to the form.
        phone.back()
        // Every field is filled, yet Next stays off until the terms switch is on.
        assertFalse(next)
        phone.tap("agree_switch")
        assertTrue(next)
        phone.tap("nextbtn")

        // The confirm screen lists each value as an "edit: value (" entry, so the summary is
        // searched for that pattern once per value.
        assertTrue(phone.waitFor { phone.screen().contains("fragment ConfirmRegisterFragment") && phone.find("fieldEditText") != null })
        val summary = phone.screen()
        for (v in listOf("nora", "Nora", "Newman", "Operations", "Safety, Wellbeing", "EH1 1YZ")) assertTrue(v, summary.contains("edit: $v ("))
        // The password must not appear anywhere on the confirm screen.
        assertFalse(summary.contains("Nora#2026"))
        phone.tap("submitButton")
        assertTrue(phone.waitFor { phone.screen().contains("has been submitted") })
        phone.tap("okay_btn")
        // After the submitted notice is dismissed, the login dialog opens rather than a signed-in
        // Home.
        assertTrue(phone.waitFor { phone.screen().contains("fragment AuthLoginDialogFragment") })

        // the new account signs in as the login form does it
        (phone.current as HomeActivity).loginController.performAuthenticate("nora", "Nora#2026")
        val app = phone.app as AgyliaApplication
        // A sign-in restarts into Home and fills userProfileInfo, so both are awaited together
        // under the long timeout.
        assertTrue(phone.waitFor(90.0) { app.userProfileInfo?.username == "nora" && phone.current is HomeActivity })
        val profile = app.userProfileInfo!!.profile
        assertEquals("Operations", profile["department"])
        assertEquals("Safety, Wellbeing", profile["interests"])
        assertEquals("EH1 1YZ", profile["postcode"])
        // Neither the district nor the location was typed; they arrive in the stored profile
        // alongside the looked-up postcode.
        assertEquals("City of Edinburgh", profile["geoAdmin_district"])
        assertEquals("55.952061,-3.189257", profile["geoLocation"])
    }

    @Test fun withoutProfileFieldsAnEmailUsernameIsCheckedNextLeadsOnAndAnUnknownStatusIsShown() {
        phone.launch()
        assertTrue(phone.waitFor(90.0) { phone.screen().contains("Create an account") })
        val app = phone.app as AgyliaApplication
        // With this registration setting the username must be an email address, which the Next
        // checks below exercise.
        app.applicationScope!!.setRegistration("usernameIsEmail")
        val papi = app.services["papi"]!!
        app.services["papi"] = "localhost:9" // the profile fields request fails
        phone.tap("Create an account")
        assertTrue(phone.waitFor { phone.find("username") != null })
        // Gives the failed request time to settle before the address is restored, so later calls
        // reach the server.
        phone.pump(2.0)
        app.services["papi"] = papi
        phone.type("username", "gina@agylia-demo.example")
        phone.type("password", "Gina#2026")
        phone.tap("agree_switch")
        assertTrue(next)
        // "gina@agylia" is not accepted as an email, so Next turns off; retyping the full address
        // turns it on again.
        phone.type("username", "gina@agylia")
        assertFalse(next)
        phone.type("username", "gina@agylia-demo.example")
        assertTrue(next)
        phone.tap("nextbtn")
        assertTrue(phone.waitFor { phone.find("submitButton") != null })
        // a status the server does not know answers 404
        val confirm = (phone.current as HomeActivity).supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments.first { it is ConfirmRegisterFragment } as ConfirmRegisterFragment
        confirm.checkReachStatus("unknown")
        // The result screen shows the error's reason phrase.
        assertTrue(phone.waitFor { phone.screen().contains("fragment ResultRegisterFragment") && phone.screen().contains("Not Found") })
    }

    @Test fun nextWaitsForEveryRuleAndARefusedRegistrationShowsTheServersMessage() {
        openForm()
        // "weakpass" and "bob@" break the password and email rules, so both fields show errors at
        // once.
        fill("bob", "weakpass", "bob@")
        assertTrue((phone.find("password") as EditText).error.startsWith("Password should be 8 characters"))
        // The email error sits on the TranslatedTextInputLayout two parents above the EditText,
        // not on the EditText as it does for the password.
        val mail = phone.find("Email address")!!.parent.parent as TranslatedTextInputLayout
        assertEquals("Email address not valid", mail.error)
        phone.type("Email address", "bob@agylia-demo.example")
        // A valid address clears the error.
        assertNull(mail.error)
        phone.type("password", "Bob#2026x")
        assertNull((phone.find("password") as EditText).error)
        phone.tap("agree_switch")
        assertFalse(next) // Interests and Postcode are still empty

        phone.tap("Interests")
        phone.tap("checkBox#2")
        phone.tap("okay_btn")
        // Interests alone are not enough, because the postcode is still empty.
        assertFalse(next)
        phone.tap("selected_values")
        phone.tap("cancel_btn") // keeps the confirmed choice
        // ZZ9 9ZZ is not found, so an alert appears and the dialog stays open for another search.
        lookUp("ZZ9 9ZZ")
        assertTrue(phone.waitFor { phone.screen().contains("Requested postcode not found") })
        // Dismissing the alert leaves the dialog's search field ready to retype.
        phone.tap("OK")
        phone.type("postcode_txt", "SW1A 1AA")
        phone.tap("search_btn")
        assertTrue(phone.waitFor { (phone.find("fieldEditText#4") as EditText).text.toString() == "SW1A 1AA" })
        phone.back()
        // All the rules hold now; the steps that follow show Next tracks both the switch and the
        // password.
        assertTrue(next)
        phone.tap("agree_switch")
        assertFalse(next)
        phone.tap("agree_switch")
        // Dropping the # makes the password fail its rule again, and Next goes off.
        phone.type("password", "Bob2026x")
        assertFalse(next)
        phone.type("password", "Bob#2026x")

        phone.tap("nextbtn")
        assertTrue(phone.waitFor { phone.find("submitButton") != null && phone.find("fieldEditText") != null })
        // checkBox#2 shows on the confirm screen as Leadership.
        assertTrue(phone.screen().contains("edit: Leadership ("))
        phone.tap("submitButton")
        // bob already exists on the server, so the submit fails and the server's message is quoted
        // inside the failure text.
        assertTrue(phone.waitFor { phone.screen().contains("Your registration request failed: \"<The username bob is already in use>\"") })
    }
}
