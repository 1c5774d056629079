package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.view.View
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import org.junit.Assert.assertTrue
import stubs.device.Phone

/** Starts the app and signs [user] in as the login screen does (LoginController.signInUser), up to the new Home. */
internal fun Phone.startSignedIn(user: String): HomeActivity {
    launch()
    assertTrue(waitFor(60.0) { current is HomeActivity && screen().contains("Create an account") })
    val before = current as HomeActivity
    before.loginController.signInUser(user)
    val app = app as AgyliaApplication
    assertTrue(waitFor(60.0) { current is HomeActivity && current !== before && app.catalogueService.getItemById("item-task") != null })
    return current as HomeActivity
}

/** The list row (the nearest view with a click listener) that shows [text]. */
internal fun Phone.rowOf(text: String): View = generateSequence(find(text)) { it.parent as? View }.first { it.hasOnClickListeners() }
