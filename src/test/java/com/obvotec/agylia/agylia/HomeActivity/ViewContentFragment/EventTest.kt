/*
 * Walks a signed-in user through an event item on the Phone stub: its session list, enrolling in
 * and cancelling a session through the confirmation dialog, registering interest, and opening an
 * attachment. Screen text is read from the phone.screen() dump. Each action is then confirmed
 * against the item that catalogueService returns, polled with waitFor.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.Intent
import com.obvotec.agylia.agylia.AgyliaApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class EventTest {
    @get:Rule val phone = Phone()

    @Test fun eventShowsItsSessionsEnrolsAndCancelsThroughTheDialogRegistersInterestAndOpensAttachments() {
        val home = phone.startSignedIn("alice")
        val app = phone.app as AgyliaApplication
        home.controller.performAction("ce://item-event")
        assertTrue(phone.waitFor { phone.screen().contains("First aid workshop") && phone.screen().contains("One-to-one session") })
        val screen = phone.screen()
        // the ended session shows because it was attended, with no seats; the others show seats and the enrolment deadline
        assertTrue(screen, screen.contains("Summer session") && screen.contains("[session_attending] Attended"))
        // Seat counts are worded per count, so both the plural form and the singular form for one
        // seat must appear.
        assertTrue(screen, screen.contains("12 seats available") && screen.contains("1 seat available") && screen.contains("Enrolment deadline"))
        // a session that has ended takes no enrolment
        phone.rowOf("Summer session").performClick(); phone.pump(0.5)
        assertFalse(phone.screen().contains("Do you want to enrol"))

        // Re-reads the event on every call and picks the session by id; first throws if that
        // session is gone.
        fun session() = app.catalogueService.getItemById("item-event")!!.sessions.first { it.getId() == "s-march" }
        phone.rowOf("Spring session").performClick(); phone.pump(0.5)
        assertTrue(phone.screen().contains("Do you want to enrol"))
        assertTrue(phone.tap("Enrol"))
        // Enrolling takes one seat, so the count drops from 12 to 11, and the deadline shown
        // switches from enrolment to cancellation.
        assertTrue(phone.waitFor { session().getStatus() == "Attending" && phone.screen().contains("[session_attending] Attending") })
        assertTrue(phone.screen().contains("Cancellation deadline") && phone.screen().contains("11 seats available"))
        phone.rowOf("Spring session").performClick(); phone.pump(0.5)
        assertTrue(phone.tap("Cancel enrolment"))
        assertTrue(phone.waitFor { session().getEnrolment() == "NotEnrolled" && !phone.screen().contains("[session_attending] Attending") })

        assertTrue(phone.tap("button_event_register_interest"))
        assertTrue(phone.waitFor { phone.screen().contains("Interest registered (disabled)") })
        // Registering interest is checked both on the disabled button label and on the item's
        // enrolment status.
        assertEquals("PendingAdminApproval", app.catalogueService.getItemById("item-event")!!.enrolmentStatus)

        assertTrue(phone.waitFor { phone.screen().contains("1 attachment") })
        assertTrue(phone.tap("1 attachment"))
        assertTrue(phone.tap("Workshop agenda.pdf"))
        // The attachment opens in an outside viewer, seen as an ACTION_VIEW intent whose last path
        // segment is the file name; the file must also be stored under content in the app's files
        // directory.
        assertTrue(phone.waitFor { phone.outside.any { it.action == Intent.ACTION_VIEW } })
        assertEquals("Workshop agenda.pdf", phone.outside.last().data!!.lastPathSegment)
        assertTrue(File(home.filesDir, "content/Workshop agenda.pdf").length() > 0)
    }
}
