/*
 * Checks curriculum screens in a Robolectric app on the Phone stub: one test drives the UI for a
 * self-enrolling and an admin-approved curriculum, and the other binds CurriculumItemAdaptor rows
 * directly. The UI test signs in with startSignedIn and opens items through the home controller's
 * performAction. It checks both the text dump from phone.screen() and the item state that
 * catalogueService returns. Each change is awaited with waitFor rather than asserted at once.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.widget.FrameLayout
import android.widget.TextView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CurriculumTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Phone rule
     * and starts from its own launch.
     */
    @get:Rule val phone = Phone()

    @Test fun curriculumLocksEntriesUntilTheirPrerequisiteEnrolsUnenrolsAndOpensAndDownloadsAnEntry() {
        val home = phone.startSignedIn("bob")
        val app = phone.app as AgyliaApplication
        // Re-reads the item from the catalogue service on every call, so the polled conditions
        // below see enrolment changes; the !! fails the test if the id is absent.
        fun item(id: String) = app.catalogueService.getItemById(id)!!
        // self-enrolling mode: opening enrols
        home.controller.performAction("ce://item-curriculum")
        assertTrue(phone.waitFor { item("item-curriculum").enrolmentStatus == "Enrolled" })
        // The dump writes each view as its id in brackets followed by its text. This collects
        // every titleText in screen order, and the list must match the three entries exactly and
        // in order.
        val titles = Regex("\\[titleText] (.*)").findAll(phone.screen()).map { it.groupValues[1] }.toList()
        assertEquals(listOf("Health and safety policy", "Fire safety basics", "Evacuation map"), titles)
        // bob has not completed the policy, so the course after it is locked (greyed); the others are not
        val grey = home.getColor(R.color.materialGrey300)
        assertEquals(grey, (phone.find("Fire safety basics") as TextView).currentTextColor)
        assertNotEquals(grey, (phone.find("Health and safety policy") as TextView).currentTextColor)

        val policy = item("item-pdf")
        phone.rowOf("Health and safety policy").findViewById<android.view.View>(R.id.download_btn).performClick()
        // The download started from the row's download_btn counts as done once the file at the
        // item's download location has non-zero length; this wait gets a larger bound than the
        // default.
        assertTrue(phone.waitFor(30.0) { File(policy.getDownloadLocation(home)).length() > 0 })
        assertTrue(phone.tap("Health and safety policy"))
        assertTrue(phone.waitFor { phone.screen().contains("fragment FileLandingFragment") && phone.screen().contains("1 attachment") })
        phone.back()

        // admin-approved mode: entries locked until enrolled; Enrol, then Cancel takes it back
        home.controller.performAction("ce://item-path")
        // In this mode the open button reads Enrol until enrolment is requested, and the entries
        // stay greyed meanwhile.
        assertTrue(phone.waitFor { phone.screen().contains("[open_btn] Enrol") })
        assertEquals(grey, (phone.find("Employee handbook") as TextView).currentTextColor)
        assertTrue(phone.tap("open_btn"))
        // The same open_btn toggles both ways: Enrol moves the item to PendingAdminApproval and
        // relabels the button Cancel, and Cancel returns it to NotEnrolled.
        assertTrue(phone.waitFor { phone.screen().contains("[open_btn] Cancel") && item("item-path").enrolmentStatus == "PendingAdminApproval" })
        assertTrue(phone.tap("open_btn"))
        assertTrue(phone.waitFor { phone.screen().contains("[open_btn] Enrol") && item("item-path").enrolmentStatus == "NotEnrolled" })
    }

    @Test fun aRowBoundToAnotherEntryTakesThatEntrysLookAndTap() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        // Builds a link entry in memory; only the locked flag differs between the two rows, so any
        // difference in bound state comes from it.
        fun entry(title: String, locked: Boolean) = CatalogueItem().apply {
            name = title; type = CatalogueItem.TYPE_LINK; friendlyType = "Link"; thumbnailUrl = "https://cdn.example/thumbs/forum.png"
            isLocked = locked; enrolmentStatus = CatalogueItem.ENROLMENT_NOT_ENROLLED
        }
        val adaptor = CurriculumItemAdaptor(arrayListOf(entry("Open entry", false), entry("Locked entry", true)), ArrayList(), phone.current as HomeActivity)
        val holder = adaptor.onCreateViewHolder(FrameLayout(phone.current), 0)
        // Taken before any bind, as the baseline colour an unlocked title must have.
        val titleColour = holder.itemTitle.currentTextColor
        adaptor.onBindViewHolder(holder, 0)
        assertTrue(holder.view.hasOnClickListeners())
        // a locked entry not enrolled in takes no tap, and the open one after it is not greyed
        adaptor.onBindViewHolder(holder, 1)
        assertFalse(holder.view.hasOnClickListeners())
        // The holder is rebound to the open entry after the locked one. This checks that binding
        // resets colour, image filter and icon alpha, since a recycled holder would otherwise keep
        // the locked row's look.
        adaptor.onBindViewHolder(holder, 0)
        assertEquals(titleColour, holder.itemTitle.currentTextColor)
        assertTrue(holder.imageView.colorFilter == null && holder.downloadIcon.alpha == 1f)
    }
}
