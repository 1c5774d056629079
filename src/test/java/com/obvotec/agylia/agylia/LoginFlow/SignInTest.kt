/*
 * Tests signing in from the Sign in tile on Home. It covers password login, the screens for
 * refused or failed logins, SSO through a web page, and how the scope's SSO connection picks the
 * first view. openLogin launches signed out and returns the first HomeActivity.
 * restartedSignedInAs uses it to see that a sign-in replaced it with a new Home whose profile
 * service names the user. Failures are checked through the UserNotFoundFragment text and the Try
 * again path back to the form, and a test that changes the API key or the papi address restores it
 * before going on.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.view.View
import android.webkit.WebView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication

    /** Starts the app signed out and opens the login dialog from the Sign in tile. */
    private fun openLogin(): HomeActivity {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Create an account") })
        assertTrue(phone.tap("Sign in"))
        // The scope's SSO connection decides whether the dialog opens on the password form or the
        // Auth0 page, so either one counts as open.
        assertTrue(phone.waitFor { phone.find("login_btn") != null || phone.screen().contains("fragment Auth0Fragment") })
        return phone.current as HomeActivity
    }

    private fun restartedSignedInAs(first: HomeActivity, user: String) =
        phone.waitFor(60.0) { phone.current is HomeActivity && phone.current !== first && app.userProfileService.username == user }

    private fun logIn(user: String, password: String) {
        phone.type("user_name_txt", user)
        phone.type("password", password)
        assertTrue(phone.tap("login_btn"))
    }

    @Test fun passwordLoginRestartsIntoHomeSignedIn() {
        val first = openLogin()
        logIn("alice", "Alice#2026")
        assertTrue(restartedSignedInAs(first, "alice"))
        // u-1001 is the UID the server returns for alice.
        assertEquals("u-1001", app.userProfileService.userUID)
        assertTrue(phone.tap("Explore"))
        // Signed in, Explore shows the In progress list and the user button.
        assertTrue(phone.waitFor { phone.screen().contains("In progress") && phone.find("user_btn") != null })
    }

    @Test fun wrongCredentialsAndFailedCallsEachShowTheirScreenAndLeadBackToTheForm() {
        openLogin()
        // the button stays disabled while a field is empty
        assertFalse(phone.find("login_btn")!!.isEnabled)
        phone.type("user_name_txt", "bob")
        assertFalse(phone.find("login_btn")!!.isEnabled)
        phone.type("password", "x")
        assertTrue(phone.find("login_btn")!!.isEnabled)
        phone.type("user_name_txt", "")
        // Clearing the username disables the button again even with a password typed.
        assertFalse(phone.find("login_btn")!!.isEnabled)

        // Each failure returns to the form through try_again_btn, so these calls can run one after
        // another.
        fun failsWith(user: String, password: String, text: String) {
            logIn(user, password)
            assertTrue("$user: $text", phone.waitFor { phone.screen().contains("fragment UserNotFoundFragment") && phone.screen().contains(text) })
            assertTrue(phone.tap("try_again_btn"))
            assertTrue(phone.waitFor { phone.find("login_btn") != null })
        }
        failsWith("bob", "wrong", "User not found")
        failsWith("nobody", "x", "User not found")
        failsWith("dave", "Dave#2026", "User not found")
        // Only erin gets a message other than User not found.
        failsWith("erin", "Erin#2026", "User requires approval")
        // a refused call (401) and a network failure say so and leave the app usable
        val scope = app.applicationScope!!
        // The real key is kept and restored, so the network case below differs only in its
        // address.
        val key = scope.getApiKey()
        scope.setApiKey("wrong")
        failsWith("alice", "Alice#2026", "Unauthorized")
        scope.setApiKey(key)
        val papi = app.services["papi"]!!
        // papi moves to an address where the connection fails, giving a ConnectException message;
        // it is put back afterwards.
        app.services["papi"] = "localhost:9"
        failsWith("alice", "Alice#2026", "ConnectException")
        app.services["papi"] = papi
        // None of the failures left anyone signed in.
        assertFalse(app.userProfileService.isSignedIn())
    }

    @Test fun aRefusedSsoProfileOrSignInShowsTheNotFoundScreen() {
        val home = openLogin()
        // An unknown access token is refused with 401, so the screen shows Unauthorized.
        home.loginController.performSSOAuth("access_token=unknown")
        assertTrue(phone.waitFor { phone.screen().contains("fragment UserNotFoundFragment") && phone.screen().contains("Unauthorized") })
        assertTrue(phone.tap("try_again_btn"))
        assertTrue(phone.waitFor { phone.find("login_btn") != null })
        // signInUser with a user the server does not know gets 404, shown as Not Found.
        home.loginController.signInUser("nobody")
        assertTrue(phone.waitFor { phone.screen().contains("fragment UserNotFoundFragment") && phone.screen().contains("Not Found") })
        assertFalse(app.userProfileService.isSignedIn())
    }

    @Test fun ssoLoginThroughTheSignInPage() {
        // the scope's sso-connection "demo-ad!direct": the form first, the flip to the SSO page and back
        val first = openLogin()
        assertNotNull(phone.find("flip_btn"))
        assertTrue(phone.tap("flip_btn"))
        // The flip hides the password form and shows the Auth0 page; flipping twice more returns
        // to the page.
        assertTrue(phone.waitFor { phone.screen().contains("fragment Auth0Fragment") && phone.find("login_btn") == null })
        assertTrue(phone.tap("flip_btn"))
        assertTrue(phone.waitFor { phone.find("login_btn") != null })
        assertTrue(phone.tap("flip_btn"))
        assertTrue(phone.waitFor { phone.screen().contains("fragment Auth0Fragment") })
        val page = shadowOf(webView()).lastLoadedUrl
        // The connection "demo-ad!direct" is sent as connection=demo-ad, the part before the "!",
        // together with the client and the token response type.
        assertTrue(page, page.startsWith("https://agylia-demo.auth0.com/authorize?client_id=demo-client&response_type=token&connection=demo-ad&"))
        // the user signs in on the page; it redirects to the sso-callback
        assertTrue(phone.webRedirect())
        // The redirect restarts Home signed in as carol, whose UID is u-1003.
        assertTrue(restartedSignedInAs(first, "carol"))
        assertEquals("u-1003", app.userProfileService.userUID)
    }

    private fun webView(): WebView {
        // A depth-first walk of the view tree that returns the first WebView; firstNotNullOfOrNull
        // stops at the first child subtree that holds one.
        fun find(v: View): WebView? = v as? WebView ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The !! fails the test if the current window holds no WebView.
        return find(phone.current!!.window.decorView)!!
    }

    /**
     * The fragment shown inside the nav host, used to tell a newly opened dialog from the one
     * before it.
     */
    private fun shown(home: HomeActivity) = home.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment

    @Test fun theSsoConnectionPicksTheFirstViewAndTheFlip() {
        val home = openLogin()
        val scope = app.applicationScope!!
        // "demo-ad!" opens the Auth0 page with a flip button, "demo-ad" opens Auth0 with no flip,
        // and the empty entry opens the password form with no flip.
        for ((connection, auth0First, flip) in listOf(Triple("demo-ad!", true, true), Triple("demo-ad", true, false), Triple("", false, false))) {
            scope.setSsoConnection(connection)
            val before = shown(home)
            home.loginController.showLoginDialog(false)
            // Comparing with the fragment shown before makes the wait see a new dialog; a missing
            // login_btn means the Auth0 view came first.
            assertTrue(connection, phone.waitFor { shown(home) !== before && phone.find("done_btn") != null && (phone.find("login_btn") == null) == auth0First })
            assertEquals(connection, flip, phone.find("flip_btn") != null)
        }
    }
}
