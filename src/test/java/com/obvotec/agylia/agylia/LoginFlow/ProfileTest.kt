/*
 * Tests the profile screens against seeded users: viewing fields and avatar, editing values that
 * come back on refresh, a failed refresh, and the mandatory-field rule. signIn calls the login
 * controller and waits until the profile, Home and the field definitions are all loaded.
 * openProfile reaches the profile through the account screen. profileFragment finds the live
 * ProfileFragment so tests can call startSync as a pull to refresh would.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.widget.ImageView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvotec.agylia.agylia.Data.User.UserProfile
import com.obvotec.agylia.agylia.LoginFlow.Register.ProfileField
import android.widget.Spinner
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone tall enough to show each list whole
class ProfileTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication
    /**
     * Casts whatever is current, so it throws if a non-Home activity is in front.
     */
    private val home get() = phone.current as HomeActivity

    /** Signs a seeded user in the way LoginController does after the password check; the app restarts to Home. */
    private fun signIn(user: String) {
        phone.launch()
        assertTrue(phone.waitFor(90.0) { phone.screen().contains("Create an account") })
        home.loginController.signInUser(user)
        // All three must hold: the profile belongs to this user, Home is showing, and the profile
        // field definitions are loaded, which the later screens need.
        assertTrue(phone.waitFor(90.0) { app.userProfileInfo?.username == user && phone.current is HomeActivity && app.fields != null })
    }

    /** Account (the user button's screen), then its user row. */
    private fun openProfile() {
        // The account screen is opened through the controller rather than the tiles, and its
        // user_holder row leads to the profile.
        home.loginController.showSignOutDialog()
        assertTrue(phone.waitFor { phone.find("user_holder") != null })
        phone.tap("user_holder")
        assertTrue(phone.waitFor { phone.find("value_txt") != null })
    }

    /**
     * Looks in the child fragments of the activity's first fragment; first throws if no
     * ProfileFragment is there.
     */
    private fun profileFragment() = home.supportFragmentManager.fragments[0].childFragmentManager.fragments.first { it is ProfileFragment } as ProfileFragment

    @Test fun profileShowsTheSignedInUsersFieldsAndAvatar() {
        signIn("alice")
        openProfile()
        val screen = phone.screen()
        for (v in listOf("Alice Archer", "alice@agylia-demo.example", "Operations", "Safety, Product", "SW1A 1AA")) assertTrue(v, screen.contains(v))
        assertFalse(screen.contains("E-1001")) // admin-only
        assertTrue(phone.waitFor { (phone.find("user_img") as ImageView).drawable != null })
    }

    @Test fun editedValuesAreSentAndComeBackFromTheServerOnRefresh() {
        signIn("bob")
        openProfile()
        phone.tap("edit_btn")
        assertTrue(phone.waitFor { phone.find("First name") != null && phone.find("selected_values") != null })
        assertTrue(phone.screen().contains("[choice_item_txt] Sales"))
        phone.type("First name", "Robert")
        phone.tap("Last name") // the focus leaves First name, which sends it
        phone.tap("selected_values")
        phone.tap("checkBox#3")
        phone.tap("okay_btn")
        phone.tap("Postcode")
        assertTrue(phone.waitFor { phone.find("postcode_txt") != null })
        phone.type("postcode_txt", "SW1A 2AA")
        phone.tap("search_btn")
        // The map's search writes the postcode into the form's field before it is sent.
        assertTrue(phone.waitFor { (phone.find("fieldEditText#4") as android.widget.EditText).text.toString() == "SW1A 2AA" })
        phone.back() // closing the map sends the postcode
        phone.back()
        assertTrue(phone.waitFor { phone.screen().contains("Profile Updated") })
        phone.tap("Cancel")

        phone.pump(1.0)
        profileFragment().startSync() // pull to refresh
        assertTrue(phone.waitFor { phone.screen().contains("SW1A 2AA") })
        val screen = phone.screen()
        for (v in listOf("Robert Baker", "Leadership, Product", "Sales")) assertTrue(v, screen.contains(v))
        // The old postcode must be gone, so the refreshed values come from the server and not from
        // a merge with the old profile.
        assertFalse(screen.contains("M1 1AE"))
    }

    @Test fun aFailedRefreshStopsTheSpinnerAndSaysSoAndALeftScreenIgnoresTheAnswer() {
        signIn("alice")
        openProfile()
        val swipe = phone.find("swipe_refresh") as SwipeRefreshLayout
        val papi = app.services["papi"]!!
        // Points the profile service at an address the test expects to refuse connection, so the
        // sync fails with a ConnectException.
        app.services["papi"] = "localhost:9"
        swipe.isRefreshing = true // pull to refresh
        profileFragment().startSync()
        assertTrue(phone.waitFor { !swipe.isRefreshing })
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("ConnectException"))
        app.services["papi"] = papi
        // With the service restored, a sync is started and the screen is left at once. The answer
        // then arrives after leaving, and the account screen must still come back intact.
        profileFragment().startSync()
        phone.back()
        phone.pump(3.0)
        assertTrue(phone.waitFor { phone.find("user_holder") != null })
    }

    @Test fun aMandatoryFieldMissingFromTheProfileFailsTheCheck() {
        val field = ProfileField().apply { name = "department"; isMandatory = true }
        val user = UserProfile().apply { profile["forename"] = "Gina" }
        // A mandatory field counts as missing when its name is not a key in the profile map; other
        // filled keys do not help.
        assertFalse(user.checkUserIsValid(arrayListOf(field)))
        user.profile["department"] = "Sales"
        assertTrue(user.checkUserIsValid(arrayListOf(field)))
    }

    @Test fun aMissingMandatoryFieldLeadsFromHomeToEditProfile() {
        signIn("frank")
        // This user lacks a mandatory field, so Home shows a prompt whose OK leads to
        // EditProfileFragment.
        assertTrue(phone.waitFor { phone.screen().contains("Missing Information") })
        phone.tap("OK")
        assertTrue(phone.waitFor { phone.screen().contains("fragment EditProfileFragment") && phone.find("choices_lst") != null })
        (phone.find("choices_lst") as Spinner).setSelection(2)
        // Picking an option in the spinner saves it at once, and the chosen department shows up in
        // the stored profile.
        assertTrue(phone.waitFor { app.userProfileInfo!!.profile["department"] == "Support" })
    }
}
