/*
 * Runs Robolectric tests of opening content, of the download queue and of media playback, against
 * the catalogue kept in the app's Realm database. Items are read back from Realm by id on every
 * check, so each assertion sees the current download or enrolment state rather than a copy. Tests
 * drive Home's controller directly or tap through the screens. They follow downloads through the
 * item's downloadState strings, which run from QUEUED or DOWNLOADING to DOWNLOADED, or back to
 * DEFAULT on cancel. Intents that leave the app are read from the phone's outside list, where the
 * content URIs must come from the app's FileProvider.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.gson.Gson
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.CustomUi.FullScreenVideoActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.ManageStorage.ManageStorageActivity
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentAPIManager
import com.obvotec.agylia.agylia.Util.DownloadManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import stubs.device.Phone
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentTest {
    @get:Rule val phone = Phone()
    /**
     * Re-read on each use because sign-in and returning from other screens can leave a different
     * HomeActivity current.
     */
    private val home get() = phone.current as HomeActivity

    private fun start() {
        phone.launch()
        // With default settings, Home is expected to open on the tiles fragment.
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("fragment TileFragment") })
    }

    private val app get() = phone.app as AgyliaApplication
    /**
     * Fails the test at once with a null error if the catalogue does not hold the id.
     */
    private fun item(id: String): CatalogueItem = app.realmDB.getCatalogItemViaIdOrNull(id)!!
    private fun text(id: String) = (phone.find(id) as TextView).text.toString()
    private fun downloaded(id: String) = item(id).downloadState == "DOWNLOADED"
    private fun fileText(id: String) = File(item(id).getDownloadLocation(app)).readText()

    @Test fun eachTypeOpensItsLandingScreen() {
        start()
        val landing = mapOf("item-pdf" to "FileLandingFragment", "item-audio" to "AudioLandingFragment", "item-video" to "VideoLandingFragment")
        for ((id, fragment) in landing) {
            home.controller.viewContent(item(id), true)
            // The id is the assertion message, so a failing loop turn names its item type.
            assertTrue(id, phone.waitFor { phone.screen().contains("fragment $fragment") && text("title_txt") == item(id).name })
            phone.pump(1.0) // the page's own requests answer while it is read
            phone.back()
            assertTrue(phone.waitFor { phone.screen().contains("fragment TileFragment") })
        }
    }

    @Test fun fullScreenVideoPlaysAgainWhenItsScreenComesBack() {
        // The full-screen activity is built directly with a remote path and a start time of 700,
        // without going through an item page.
        val intent = Intent(phone.app, FullScreenVideoActivity::class.java)
            .putExtra("PATH", "https://cdn.example/agylia-demo/item-video/site-tour.mp4").putExtra("TIME", 700)
        val video = Robolectric.buildActivity(FullScreenVideoActivity::class.java, intent).setup()
        val view = video.get().findViewById<PlayerView>(R.id.player_view)
        val first = view.player
        // A full stop and restart cycle is expected to drop the first player and build a new one.
        video.pause().stop().restart().resume()
        // The new player must be prepared and must resume at the saved time rather than at 0.
        assertTrue(view.player !== first && view.player!!.playbackState != Player.STATE_IDLE && view.player!!.currentPosition >= 700)
        video.pause().stop().destroy()
    }

    @Test fun fileLandingShowsTheItemAndOpensAnAttachmentThroughTheFileProvider() {
        start()
        home.controller.viewContent(item("item-pdf"), true)
        // The attachment count shows only once the item's attachments have loaded, so it is
        // awaited before the other fields are read.
        assertTrue(phone.waitFor { text("attachment_btn") == "1 attachment" })
        assertEquals("Health and safety policy", text("title_txt"))
        assertEquals("Not started", text("status_txt"))
        assertEquals("The policy every employee signs.", text("description_txt"))
        assertEquals("Open", text("open_btn"))
        phone.tap("attachment_btn")
        assertTrue(phone.waitFor { phone.find("Policy summary.txt") != null })
        phone.tap("Policy summary.txt")
        assertTrue(phone.waitFor { phone.outside.any { it.action == Intent.ACTION_VIEW } })
        val view = phone.outside.first { it.action == Intent.ACTION_VIEW }
        // The space in the file name is percent-encoded in the content URI.
        assertEquals("content://com.obvotec.agylia.agylia.fileprovider/content/Policy%20summary.txt", view.dataString)
        // The attachment is expected to have been copied into the content folder under filesDir
        // before it was shared.
        assertTrue(File(home.filesDir, "content/Policy summary.txt").readText().startsWith("Report hazards"))
    }

    @Test fun openEnrolsWhereTheModeAsksCancelUnenrolsAndADocumentIsDownloadedThenOpened() {
        start()
        home.loginController.showLoginDialog(false)
        // This sign-in types into the dialog's fields and taps its button, instead of calling
        // performAuthenticate as the other tests do.
        assertTrue(phone.waitFor { phone.find("user_name_txt") != null })
        phone.type("user_name_txt", "bob")
        phone.type("password", "Bob#2026")
        phone.tap("login_btn")
        // The wait also needs item-scorm in Realm, because that item comes only with this
        // account's catalogue.
        assertTrue(phone.waitFor(90.0) { phone.current is HomeActivity && app.userProfileService.isSignedIn()
                && app.realmDB.getCatalogItemViaIdOrNull("item-scorm") != null })
        phone.pump(2.0)
        // RequiredWithNoApproval, not enrolled: Open enrols (the server says Enrolled next) and opens; then Cancel unenrols
        home.controller.viewContent(item("item-scorm"), true)
        assertTrue(phone.waitFor { text("status_txt") == "Not enrolled" && text("open_btn") == "Open" })
        phone.tap("open_btn")
        // The enrolment is checked in Realm rather than on screen, because Open leaves the item
        // page for the course.
        assertTrue(phone.waitFor { item("item-scorm").enrolmentStatus == "Enrolled" })
        // Opening the course can stack other activities, so back is pressed until Home is current
        // again.
        while (phone.current !is HomeActivity) phone.back()
        assertTrue(phone.waitFor { text("open_btn") == "Cancel" })
        phone.tap("open_btn")
        // After the cancel, the button offers Enrol and the stored status is NotEnrolled.
        assertTrue(phone.waitFor { text("open_btn") == "Enrol" && item("item-scorm").enrolmentStatus == "NotEnrolled" })
        phone.back()
        // NotRequired: Open does not enrol; the file is fetched (download screen), then opened through the FileProvider
        home.controller.viewContent(item("item-file"), true)
        assertTrue(phone.waitFor { phone.find("open_btn") != null })
        phone.tap("open_btn")
        assertTrue(phone.waitFor { phone.outside.any { it.action == Intent.ACTION_VIEW } })
        // The file sits under its item's own folder in the content area, unlike the attachment
        // above.
        assertEquals("content://com.obvotec.agylia.agylia.fileprovider/content/item-file/handbook.txt", phone.outside.last().dataString)
        assertTrue(downloaded("item-file") && fileText("item-file").startsWith("Employee handbook"))
        phone.pump(1.0)
        // After the open, the button must read Open again, not a download label.
        assertEquals("Open", text("open_btn"))
    }

    @Test fun downloadsQueueOneAtATimeUnzipPackagesAndCancel() {
        start()
        // a package from the download icon, and a document opened on its landing while that runs (prioritised)
        home.controller.viewContent(item("item-pdf"), true)
        assertTrue(phone.waitFor { phone.find("open_btn") != null })
        home.agyliaApplication.downloadManager.addDownloadTask(item("item-tincan"), false)
        // The PDF is opened while the package download holds the single download slot.
        phone.find("open_btn")!!.performClick()
        // Checked straight after the click: with the slot taken, the PDF must wait in the queue.
        assertEquals("QUEUED", item("item-pdf").downloadState)
        phone.pump(0.2)
        assertTrue(phone.screen().contains("fragment DownloadItemFragment"))
        // Both downloads must finish, so the queued PDF runs once the package is done.
        assertTrue(phone.waitFor { downloaded("item-tincan") && downloaded("item-pdf") })
        val folder = File(item("item-tincan").getDownloadFolder(app))
        // The package is expected to be unzipped into the item's folder, with its manifest and
        // start page present.
        assertTrue(File(folder, "tincan.xml").exists() && File(folder, "index.html").exists())
        // The download record keeps the content version that was fetched.
        assertEquals(2, app.realmDB.getItemDownViaIdOrNull("item-tincan")!!.contentVersion)
        // the finished download opens the PDF in the viewer
        assertTrue(phone.waitFor { phone.current is PDFViewer })
        // The viewer receives the downloaded file's path in its FILE extra.
        assertEquals(item("item-pdf").getDownloadLocation(app), phone.current!!.intent.getStringExtra("FILE"))
        phone.back()
        // cancel on the download screen: the item goes back to not downloaded and the queue runs on
        home.controller.openContent(item("item-image"), true)
        // The pending fragment transaction is run now, so that the download screen and its cancel
        // button exist before the tap.
        home.supportFragmentManager.findFragmentById(R.id.home_nav_fragment)!!.childFragmentManager.executePendingTransactions()
        assertTrue(phone.tap("cancel_btn"))
        // Cancel resets the state at once, without waiting for the queue.
        assertEquals("DEFAULT", item("item-image").downloadState)
        home.agyliaApplication.downloadManager.addDownloadTask(item("item-audio"), false)
        assertTrue(phone.waitFor { downloaded("item-audio") })
        phone.pump(1.0)
        assertEquals("DEFAULT", item("item-image").downloadState)
        // The later download must still run, the cancelled item must stay DEFAULT, and the task
        // list must end empty.
        assertTrue(home.agyliaApplication.downloadManager.downloadTasks.isEmpty())
    }

    @Test fun theDownloadSlotIsFreedByAFailedRequestAStopAndCancelAll() {
        start()
        val manager = home.agyliaApplication.downloadManager
        // an item the content service no longer holds: its request fails and the next one runs
        val withdrawn = Gson().fromJson(Gson().toJson(item("item-image")), CatalogueItem::class.java)
        withdrawn.primaryKey = "item-withdrawn"
        withdrawn.id = "item-withdrawn"
        // Stored under the new key, the copy is an item that the content service does not hold.
        app.realmDB.realm.executeTransaction { it.copyToRealmOrUpdate(withdrawn) }
        manager.addDownloadTask(item("item-withdrawn"), false)
        manager.addDownloadTask(item("item-file"), false)
        assertTrue(phone.waitFor { downloaded("item-file") })
        // The failed request leaves its item DEFAULT and does not keep the slot from the next
        // task.
        assertEquals("DEFAULT", item("item-withdrawn").downloadState)
        // a queued item stopped keeps the running one's slot; the running one stopped starts the next
        manager.addDownloadTask(item("item-tincan"), false)
        manager.addDownloadTask(item("item-pdf"), false)
        // The PDF is stopped while it is still queued behind the package.
        manager.stopDownload(item("item-pdf"))
        manager.addDownloadTask(item("item-image"), false)
        // The slot still belongs to the package, so the image waits.
        assertEquals("QUEUED", item("item-image").downloadState)
        manager.stopDownload(item("item-tincan"))
        // Stopping the running package must start the image.
        assertTrue(phone.waitFor { downloaded("item-image") })
        // after cancel all (sign-in, sign-out) downloads start again
        manager.addDownloadTask(item("item-pdf"), false)
        // After the queue is cancelled, a fresh task must still be able to start and finish.
        manager.CancelAllDownloads()
        manager.addDownloadTask(item("item-audio"), false)
        assertTrue(phone.waitFor { downloaded("item-audio") })
    }

    @Test fun downloadedContentOpensOffline() {
        start()
        val manager = home.agyliaApplication.downloadManager
        listOf("item-pdf", "item-image", "item-file").forEach { manager.addDownloadTask(item(it), false) }
        // Three downloads are queued at once and all must end DOWNLOADED before the network goes
        // off.
        assertTrue(phone.waitFor { listOf("item-pdf", "item-image", "item-file").all(::downloaded) })
        phone.network(false)
        // The pump lets the app react to the lost network before content is opened.
        phone.pump(0.5)
        home.controller.openContent(item("item-image"), true)
        assertTrue(phone.waitFor { phone.screen().contains("fragment ImageFragment") })
        phone.back()
        home.controller.openContent(item("item-file"), true)
        // The URI is matched among all outside intents, because the file is shown by another app.
        assertTrue(phone.waitFor { phone.outside.any { it.dataString == "content://com.obvotec.agylia.agylia.fileprovider/content/item-file/handbook.txt" } })
        home.controller.openContent(item("item-pdf"), true)
        assertTrue(phone.waitFor { phone.current is PDFViewer })
        // an outdated download is not opened: it is deleted and fetched again
        app.realmDB.realm.beginTransaction()
        // Raising the item's version in Realm makes the stored download outdated without touching
        // its files.
        item("item-image").contentVersion = 2
        app.realmDB.realm.commitTransaction()
        phone.back()
        phone.network(true)
        home.controller.openContent(item("item-image"), true)
        // The download record's version reaching 2 shows that the file was fetched again, not
        // opened.
        assertTrue(phone.waitFor { app.realmDB.getItemDownViaIdOrNull("item-image")!!.contentVersion == 2 && downloaded("item-image") })
    }

    @Test fun videoPlaysInlineAndFullScreenAndGoesOnAtTheSamePosition() {
        start()
        home.controller.viewContent(item("item-video"), true)
        // A lambda, so each call finds the current player view; the page builds a new player when
        // it comes back.
        val player = { (phone.find("player_view") as PlayerView).player }
        assertTrue(phone.waitFor { player()?.currentMediaItem?.playbackProperties?.uri.toString().contains("/item-video/site-tour.mp4") })
        val inline = player()!!
        // Seeking before going full screen gives a known position to hand over.
        inline.seekTo(700)
        home.findViewById<android.view.View>(R.id.exo_fullscreen_icon).performClick()
        phone.pump(0.5)
        val full = phone.current as FullScreenVideoActivity
        // The position is handed to the full-screen activity in its TIME extra.
        assertEquals(700, full.intent.getIntExtra("TIME", 0))
        val fullPlayer = (full.findViewById<PlayerView>(R.id.player_view)).player!!
        assertTrue(fullPlayer.currentPosition >= 700)
        fullPlayer.seekTo(1300)
        phone.back()
        // back on the page, a new inline player starts where the full screen one was
        assertTrue(phone.waitFor { phone.current is HomeActivity && player() !== inline && player()?.currentMediaItem != null })
        assertTrue(player()!!.currentPosition >= 1300)
        phone.back()
        // After leaving the page, the item's stored play time keeps the full-screen position.
        assertTrue(item("item-video").getPlayTime(app) >= 1300)
        // audio plays the same way, with the media notification showing the item
        home.controller.viewContent(item("item-audio"), true)
        assertTrue(phone.waitFor { player()?.currentMediaItem?.playbackProperties?.uri.toString().contains("/item-audio/briefing.wav") })
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The media notification is checked on the shadow notification manager for a title that
        // matches the item's name.
        assertTrue(phone.waitFor { notifications.allNotifications.any { it.extras.getCharSequence(Notification.EXTRA_TITLE) == "Morning briefing" } })
    }

    @Test fun storageListsDownloadsOpensAndDeletesThem() {
        start()
        val manager = home.agyliaApplication.downloadManager
        listOf("item-tincan", "item-file").forEach { manager.addDownloadTask(item(it), false) }
        assertTrue(phone.waitFor { downloaded("item-tincan") && downloaded("item-file") })
        phone.tap("Storage")
        assertTrue(phone.waitFor { phone.find("Welcome to the team") != null && phone.find("Employee handbook") != null })
        phone.tap("Employee handbook")
        // The file row opens through the FileProvider, and the last outside intent carries its
        // URI.
        assertEquals("content://com.obvotec.agylia.agylia.fileprovider/content/item-file/handbook.txt", phone.outside.last().dataString)
        // from the account screen's storage page, Home comes back with the item's page
        home.loginController.startManageStoreActivity()
        assertTrue(phone.waitFor { phone.current is ManageStorageActivity && phone.find("Employee handbook") != null })
        phone.tap("Employee handbook")
        // Tapping an item on the separate storage activity returns to Home with that item's
        // landing page.
        assertTrue(phone.waitFor { phone.current is HomeActivity && phone.screen().contains("fragment FileLandingFragment") })
        phone.tap("Storage")
        assertTrue(phone.waitFor { phone.find("Employee handbook") != null })
        // the first row's icon deletes it: files and state
        val folder = File(item("item-file").getDownloadFolder(app))
        // The first row's download icon deletes that row's download.
        phone.tap("download_btn")
        assertTrue(phone.waitFor { phone.find("Employee handbook") == null })
        // The item's folder must be gone, and its state must go back to DEFAULT.
        assertFalse(folder.exists())
        assertEquals("DEFAULT", item("item-file").downloadState)
    }

    @Test fun aStoppedDownloadReleasesTheCpuLockAndTheContentServicePortIsKept() {
        start()
        val manager = home.agyliaApplication.downloadManager
        // stopped while it downloads: the task is cancelled and its wake lock goes
        var stopped = false
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The stop is called from the first status broadcast that finds the package
                // DOWNLOADING, so it hits a task that is running.
                if (!stopped && item("item-tincan").downloadState == "DOWNLOADING") manager.stopDownload(item("item-tincan")).also { stopped = true }
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, IntentFilter(DownloadManager.ItemStatusIntentAction))
        manager.addDownloadTask(item("item-tincan"), false)
        // A wake lock must have been taken, and the stop must have reset the item to DEFAULT.
        assertTrue(phone.waitFor { ShadowPowerManager.getLatestWakeLock() != null && item("item-tincan").downloadState == "DEFAULT" })
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver)
        phone.pump(0.5)
        // After a pump, the wake lock that was taken must no longer be held.
        assertFalse(ShadowPowerManager.getLatestWakeLock()!!.isHeld)
        // the content service's port is kept
        CloudContentAPIManager("ccr.example", "8443", app.applicationScope!!)
        assertEquals(8443, CloudContentAPIManager.retrofit.baseUrl().port())
    }

    @Test fun anAudioRowShowsItsMediaMarkOnARecycledRow() {
        start()
        val manager = home.agyliaApplication.downloadManager
        listOf("item-file", "item-audio").forEach { manager.addDownloadTask(item(it), false) }
        assertTrue(phone.waitFor { downloaded("item-file") && downloaded("item-audio") })
        phone.tap("Storage")
        assertTrue(phone.waitFor { phone.find("Employee handbook") != null && phone.find("Morning briefing") != null })
        val list = phone.find("items_list") as RecyclerView
        // Row 0 is the file item, whose media mark is hidden.
        val row = list.findViewHolderForAdapterPosition(0)!!
        assertEquals(View.INVISIBLE, row.itemView.findViewById<View>(R.id.media_holder).visibility)
        // Binding the same holder to position 1 acts as a recycle; the audio item must make the
        // mark visible again.
        list.adapter!!.bindViewHolder(row, 1)
        assertEquals("Morning briefing", (row.itemView.findViewById<TextView>(R.id.content_title)).text.toString())
        assertEquals(View.VISIBLE, row.itemView.findViewById<View>(R.id.media_holder).visibility)
    }
}
