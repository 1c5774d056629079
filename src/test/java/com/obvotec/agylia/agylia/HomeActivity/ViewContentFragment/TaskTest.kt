/*
 * Tests a task item on the Phone stub: the pager with its instructions, submission and comments
 * pages, saving and submitting text, evidence files, and the task status workflow. Three UI tests
 * share open, page and text. They rely on home being set by startSignedIn first. The last test
 * builds TaskItem values from JSON with Gson and calls save, submit and cancel directly, with no
 * UI.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.obvotec.agylia.agylia.Data.Catalogue.TaskItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.TaskContent.SubmitFragment
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.device.Phone

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    @get:Rule val phone = Phone()
    /**
     * Set at the start of each UI test; open and page read it, so calling them first throws.
     */
    private lateinit var home: HomeActivity

    private fun open() {
        home.controller.performAction("ce://item-task")
        // Opening is judged done once the SubmitFragment shows in the dump, as it hosts the pager.
        assertTrue(phone.waitFor { phone.screen().contains("fragment SubmitFragment") })
    }
    /**
     * The pager indexes used here are 0 for instructions, 1 for submission (msg_txt) and 2 for
     * comments (edittxt); pump lets the page switch settle before views are searched.
     */
    private fun page(n: Int) { home.findViewById<ViewPager>(R.id.pager).currentItem = n; phone.pump(0.5) }
    /**
     * Fails the test if the view is missing or not a TextView.
     */
    private fun text(id: String) = (phone.find(id) as TextView).text.toString()
    /**
     * Only the newest outside intent counts, and it must be a view of exactly the named file; ==
     * true turns an empty intent list into false.
     */
    private fun opened(name: String) = phone.waitFor { phone.outside.lastOrNull()?.let { it.action == Intent.ACTION_VIEW && it.data!!.lastPathSegment == name } == true }

    @Test fun taskLandsOnThePagerWithInstructionsAndSubmitsSavesCancelsAndRemovesEvidence() {
        home = phone.startSignedIn("alice")
        open()
        val screen = phone.screen()
        assertTrue(screen, screen.contains("[title_txt] Submit a risk assessment") && screen.contains("[status_txt] In progress"))
        assertTrue(screen.contains("Instructions") && screen.contains("Submission") && screen.contains("Comments"))
        // instructions: the description with the long description, and the attachment opening its file
        assertTrue(text("description_txt").startsWith("Walk your area and record the risks you find.") && text("description_txt").contains("Use the template"))
        assertTrue(phone.tap("1 attachment"))
        assertTrue(phone.tap("Risk assessment template.txt"))
        assertTrue(opened("Risk assessment template.txt"))
        phone.back()

        page(1)
        assertEquals("First draft: the loading bay needs a second fire exit sign.", text("msg_txt"))
        assertTrue(phone.type("msg_txt", "Loading bay: add a second exit sign."))
        assertTrue(phone.tap("save_btn")); phone.pump(1.0)
        assertTrue(phone.tap("sub_btn"))
        // A submit in this task's mode waits for approval: the status shows Pending Approval, the
        // button becomes Cancel, and save_btn is disabled while pending.
        assertTrue(phone.waitFor { text("status_txt") == "Pending Approval" && text("sub_btn") == "Cancel" })
        assertFalse(phone.find("save_btn")!!.isEnabled)
        assertTrue(phone.tap("sub_btn"))
        assertTrue(phone.waitFor { text("status_txt") == "In progress" && text("sub_btn") == "Submit" })
        // Submitted once more so the task is pending when it is reopened below.
        assertTrue(phone.tap("sub_btn"))
        assertTrue(phone.waitFor { text("sub_btn") == "Cancel" })
        // evidence: listed, opened, then removed on the server one by one
        assertTrue(phone.tap("files_btn"))
        assertTrue(phone.tap("Loading bay notes.txt"))
        assertTrue(opened("Loading bay notes.txt"))
        phone.back()
        phone.back()

        // opened again: pending, so the last submitted text shows and cannot be edited
        open()
        page(1)
        assertEquals("Pending Approval", text("status_txt"))
        assertEquals("Loading bay: add a second exit sign.", text("msg_txt"))
        assertFalse(phone.find("msg_txt")!!.isEnabled)
        assertTrue(phone.tap("files_btn"))
        // pump gives the removal time to complete before the screen is left.
        assertTrue(phone.tap("Remove all"))
        phone.pump(1.0)
        phone.back()
        phone.back()
        open()
        page(1)
        assertTrue(phone.tap("files_btn"))
        // After a reopen the evidence list still offers Remove all but no longer lists the removed
        // file.
        assertTrue(phone.find("Remove all") != null && phone.find("Loading bay notes.txt") == null)
    }

    @Test fun submissionShowsTheNewestHistoryEachTimeItsViewIsMadeAndRepliesAfterLeavingAreDropped() {
        home = phone.startSignedIn("alice")
        open()
        page(1)
        for (msg in listOf("Draft A", "Draft B")) {
            assertTrue(phone.type("msg_txt", msg))
            // A draft still pending from the previous round is cancelled first, because sub_btn
            // reads Cancel then and tapping it would not submit.
            if (text("sub_btn") == "Cancel") { assertTrue(phone.tap("sub_btn")); assertTrue(phone.waitFor { text("sub_btn") == "Submit" }) }
            assertTrue(phone.tap("sub_btn"))
            assertTrue(phone.waitFor { text("sub_btn") == "Cancel" })
        }
        phone.back()
        open()
        page(1)
        assertEquals("Draft B", text("msg_txt"))
        // the page's view made again (as when the screen comes back) still shows the newest
        val pages = home.supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.primaryNavigationFragment!!.childFragmentManager
        val submit = pages.fragments.first { it is SubmitFragment }
        // Detach then attach with commitNow destroys and recreates the fragment's view at once, so
        // the assertion sees a freshly made view.
        pages.beginTransaction().detach(submit).commitNow()
        pages.beginTransaction().attach(submit).commitNow()
        assertEquals("Draft B", text("msg_txt"))
        // leaving while a save and a comment are on the way
        assertTrue(phone.tap("sub_btn"))
        assertTrue(phone.waitFor { text("sub_btn") == "Submit" })
        phone.find("save_btn")!!.performClick()
        // Back right after the click leaves the screen while the save reply is still due; pump
        // lets it arrive after leaving. The same is done for the comment, and the test passes only
        // if HomeActivity is still current afterwards.
        phone.back()
        phone.pump(2.0)
        open()
        page(2)
        assertTrue(phone.type("edittxt", "Sent while leaving."))
        phone.find("send_btn")!!.performClick()
        phone.back()
        phone.pump(2.0)
        assertTrue(phone.current is HomeActivity)
    }

    @Test fun commentsShowTheirAuthorsAndAddingOneSendsIt() {
        home = phone.startSignedIn("alice")
        open()
        page(2)
        val list = home.findViewById<RecyclerView>(R.id.comments_lst)
        assertTrue(phone.waitFor { phone.find("Please add a photo of the bay next time.") != null })
        assertEquals("Mo Manager", text("name_txt"))
        // View type 1 is expected for a comment by someone else and 0, below, for one the user
        // sent.
        assertEquals(1, list.adapter!!.getItemViewType(0))
        assertTrue(phone.type("edittxt", "Photo added to the evidence."))
        assertTrue(phone.tap("send_btn"))
        assertTrue(phone.waitFor { phone.find("Photo added to the evidence.") != null })
        assertEquals(0, list.adapter!!.getItemViewType(1))
        phone.back()
        open()
        page(2)
        // On reopening, the sent comment is loaded from the server and the edit box starts empty.
        assertTrue(phone.waitFor { phone.find("Photo added to the evidence.") != null && text("edittxt").isEmpty() })
    }

    @Test fun taskStatusFollowsTheWorkflowOfItsCompletionMode() {
        // Gson fills only the completion mode and status, so each case starts from exactly the
        // state under test.
        fun task(mode: String, status: String) =
            Gson().fromJson("""{"task":{"completion_mode":"$mode","completion_status":"$status"}}""", TaskItem::class.java).task!!
        val labels = mapOf("NotAttempted" to "Not started", "Attempted" to "In progress", "Completed" to "Completed",
            "Rejected" to "Rejected", "PendingApproval" to "Pending Approval")
        // Raw status to label, e.g. PendingApproval maps to Pending Approval and Attempted to In
        // progress.
        labels.forEach { (state, label) -> assertEquals(label, task("Manual", state).completionState) }
        // save: only a new or rejected task becomes in progress
        for ((from, to) in listOf("NotAttempted" to "In progress", "Rejected" to "In progress", "Completed" to "Completed"))
            assertEquals(to, task("Manual", from).apply { save() }.completionState)
        // submit: manual completes (not from rejected); approval required waits, also from rejected
        for ((mode, from, to) in listOf(Triple("Manual", "Attempted", "Completed"), Triple("Manual", "Rejected", "Rejected"),
                Triple("ApprovalRequired", "Rejected", "Pending Approval"), Triple("ApprovalRequired", "Completed", "Completed")))
            // In Manual mode Attempted submits to Completed but Rejected stays Rejected. In
            // ApprovalRequired mode Rejected goes to Pending Approval, and Completed stays
            // Completed in both modes.
            assertEquals(to, task(mode, from).apply { submit() }.completionState)
        // cancel: only a pending approval goes back
        assertEquals("In progress", task("ApprovalRequired", "PendingApproval").apply { cancel() }.completionState)
        assertEquals("Completed", task("ApprovalRequired", "Completed").apply { cancel() }.completionState)
    }
}
