package com.obvotec.agylia.agylia.Tincan

import android.net.Uri
import android.webkit.WebView
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.AgyliaService.CatalogueService
import com.obvotec.agylia.agylia.Data.Tincan.CachedStatement
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.device.Phone
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** The course's own JavaScript does not run here: the test calls the local server's routes as the course would. */
@RunWith(RobolectricTestRunner::class)
class CoursePlayerTest {
    @get:Rule val phone = Phone()
    private val app get() = phone.app as AgyliaApplication
    private val home get() = phone.current as HomeActivity
    private val agent get() = app.signInResponse.lrsConfig.agent

    private class Reply(val code: Int, val body: String, val headers: Map<String?, List<String>>) {
        fun header(name: String) = headers[name]?.first()
    }

    private fun http(method: String, url: String, body: String? = null, type: String = "application/json", headers: Map<String, String> = mapOf()): Reply {
        val c = URL(if (url.startsWith("http")) url else "http://127.0.0.1:4444$url").openConnection() as HttpURLConnection
        c.requestMethod = method
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) { c.doOutput = true; c.setRequestProperty("Content-Type", type); c.outputStream.use { it.write(body.toByteArray()) } }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return Reply(c.responseCode, stream?.readBytes()?.decodeToString() ?: "", c.headerFields)
    }

    private fun statement(verb: String, activity: String) =
        """{"actor":$agent,"verb":{"id":"http://adlnet.gov/expapi/verbs/$verb"},"object":{"id":"$activity","objectType":"Activity"}}"""

    private fun item(id: String) = app.realmDB.getCatalogItemViaIdOrNull(id)!!

    // stops the local servers with the app, so none serves the next test
    @After fun stop() = phone.stop()

    /** Signs in as the app's LoginController does once the password is accepted. */
    private fun signedInHome(user: String = "alice") {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity })
        val before = home
        before.loginController.signInUser(user)
        // the app restarts into a new Home once the user is stored
        assertTrue(phone.waitFor(60.0) { app.userProfileService.isSignedIn() && phone.current is HomeActivity && home !== before })
    }

    /** Opens the item as a tap on it does, and gives the URL the WebView was given. */
    private fun open(id: String): String {
        home.controller.openContent(item(id), true)
        assertTrue(phone.waitFor(30.0) { phone.current is TincanContentActivity })
        return shadowOf(phone.current!!.findViewById<WebView>(R.id.browser_webview)).lastLoadedUrl
    }

    private fun close() {
        phone.back()
        // the player lets its server go 500 ms after it is destroyed
        phone.pump(1.0)
    }

    private fun serverCompletion(id: String): String? {
        var done = false
        app.catalogueService.updateCatalogue(object : CatalogueService.UpdateCatalogueCallback {
            override fun onUpdateComplete(success: Boolean) { done = success }
        })
        assertTrue(phone.waitFor { done })
        return item(id).completion
    }

    private fun cached() = app.realmDB.realm.where(CachedStatement::class.java).count()

    @Test fun aCourseIsPlayedOnlineAndOfflineFromTheLocalServer() {
        signedInHome()
        // online: the content host's launch file, with the local LRS endpoint, the actor and the activity
        var launch = Uri.parse(open("item-tincan"))
        assertEquals("/agylia-demo/item-tincan/index.html", launch.path)
        assertEquals("http://127.0.0.1:4444/tincan/", launch.getQueryParameter("endpoint"))
        assertEquals(agent, launch.getQueryParameter("actor"))
        assertEquals(item("item-tincan").activityId, launch.getQueryParameter("activity_id"))
        assertEquals("IGNORED", launch.getQueryParameter("auth"))
        assertTrue(http("GET", launch.toString()).body.contains("Welcome to the team"))
        close()

        // offline SCORM: the bridge from the resource pack runs the launch file named by imsmanifest.xml
        app.downloadManager.addDownloadTask(item("item-scorm"), true)
        assertTrue(phone.waitFor(30.0) { File(item("item-scorm").getDownloadFolder(app), "imsmanifest.xml").exists() })
        phone.pump(1.0)
        launch = Uri.parse(open("item-scorm"))
        assertEquals("http://127.0.0.1:4444/bridge/.orbit/bridge/index.html", launch.toString().substringBefore('?'))
        assertEquals("../content/index.html", launch.getQueryParameter("launch_path"))
        assertEquals("http://127.0.0.1:4444/tincan/", launch.getQueryParameter("endpoint"))
        assertTrue(http("GET", launch.toString()).body.contains("LMSInitialize"))
        val page = http("GET", "/content/index.html")
        assertTrue(page.body.contains("Fire safety basics"))

        // ranges, ETag and 304
        val etag = page.header("ETag")!!
        val part = http("GET", "/content/index.html", headers = mapOf("Range" to "bytes=2-5"))
        assertEquals(206, part.code)
        assertEquals("bytes 2-5/${page.body.length}", part.header("Content-Range"))
        assertEquals(page.body.substring(2, 6), part.body)
        assertEquals(page.body.substring(10), http("GET", "/content/index.html", headers = mapOf("Range" to "bytes=10-")).body)
        assertEquals(416, http("GET", "/content/index.html", headers = mapOf("Range" to "bytes=9999-")).code)
        assertEquals(304, http("GET", "/content/index.html", headers = mapOf("If-None-Match" to etag)).code)
        assertEquals(200, http("GET", "/content/index.html", headers = mapOf("Range" to "bytes=2-5", "If-Range" to "stale")).code)
        assertEquals(404, http("GET", "/content/../../bridge.zip").code)
        // a link between the course's pages stays in the player (older Android asks through the url form)
        val web = phone.current!!.findViewById<WebView>(R.id.browser_webview)
        @Suppress("DEPRECATION")
        assertEquals(false, shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "http://127.0.0.1:4444/content/index.html"))
        assertTrue(phone.outside.isEmpty())
        // reopened at once, the course is served by the new player
        phone.back()
        open("item-scorm")
        phone.pump(1.0)
        assertEquals(200, http("GET", "/content/index.html").code)
        close()
    }

    @Test fun statementsMoveTheCompletionAndAreSentToTheLrsInBatches() {
        signedInHome("bob")
        val activity = item("item-scorm").activityId
        assertEquals("NotAttempted", item("item-scorm").completion)
        open("item-scorm")
        // the launch itself sent "experienced"
        assertTrue(phone.waitFor { item("item-scorm").completion == "Attempted" && cached() == 0L })

        // JSON arrays are split into statements; verbs that don't complete leave the completion and the cache alone
        val answers = (1..24).joinToString(",", "[", "]") { statement("answered", activity) }
        assertEquals(204, http("POST", "/tincan/statements", answers).code)
        assertEquals(204, http("POST", "/tincan/statements", "[" + statement("attempted", activity) + "]").code)
        assertTrue(phone.waitFor { cached() == 25L })
        assertEquals("Attempted", item("item-scorm").completion)

        // a form-encoded PUT (as courses post across origins): "passed" completes the item and sends all, 20 a call
        val form = "method=PUT&content=" + URLEncoder.encode(statement("passed", activity), "UTF-8")
        assertEquals(204, http("POST", "/tincan/statements?statementId=x", form, "application/x-www-form-urlencoded").code)
        assertTrue(phone.waitFor { item("item-scorm").completion == "Completed" && cached() == 0L })
        // a relaunch's "initialized" leaves it completed; a body that is no JSON is passed over
        assertEquals(204, http("POST", "/tincan/statements", "[" + statement("initialized", activity)).code)
        assertEquals(204, http("POST", "/tincan/statements", statement("initialized", activity)).code)
        assertTrue(phone.waitFor { cached() == 1L })
        assertEquals("Completed", item("item-scorm").completion)
        close()
        assertEquals("Completed", serverCompletion("item-scorm"))
    }

    @Test fun statementsTheLrsDoesNotTakeStayForTheNextSync() {
        signedInHome("bob")
        val activity = item("item-scorm").activityId
        open("item-scorm")
        assertTrue(phone.waitFor { item("item-scorm").completion == "Attempted" && cached() == 0L })
        val lrs = app.userProfileService.userFromRealm.lrsConfig
        val (endPoint, token) = lrs.endPoint to lrs.authToken
        fun lrs(endPoint: String, token: String) = app.realmDB.realm.executeTransaction { lrs.endPoint = endPoint; lrs.authToken = token }
        // the LRS out of reach, then refusing the sign-in's token: the statements stay
        lrs("http://127.0.0.1:9/", token)
        assertEquals(204, http("POST", "/tincan/statements", statement("answered", activity)).code)
        assertTrue(phone.waitFor { cached() == 1L })
        app.catalogueService.sendStatements()
        phone.pump(2.0)
        lrs(endPoint, "expired")
        app.catalogueService.sendStatements()
        phone.pump(2.0)
        assertEquals(1L, cached())
        // once it takes them again, the next sync sends them
        lrs(endPoint, token)
        app.catalogueService.sendStatements()
        assertTrue(phone.waitFor { cached() == 0L })
        close()
    }

    @Test fun activityStateIsStoredReadBackAndSyncedWithTheLrs() {
        signedInHome()
        val activity = item("item-tincan").activityId
        val path = "/tincan/activities/state?activityId=" + URLEncoder.encode(activity, "UTF-8") + "&stateId=bookmark&agent=" + URLEncoder.encode(agent, "UTF-8")
        open("item-tincan")
        assertEquals(404, http("GET", path).code)
        assertEquals(204, http("PUT", path, """{"page":3}""").code)
        assertEquals("""{"page":3}""", http("GET", path).body)
        // the sync runs with the statements': the completion sends both
        assertEquals(204, http("POST", "/tincan/statements", statement("completed", activity)).code)
        val lrs = app.signInResponse.lrsConfig
        assertTrue(phone.waitFor {
            http("GET", lrs.endPoint + "agent/states?agent=" + URLEncoder.encode(agent, "UTF-8"), headers = mapOf("Authorization" to lrs.authToken))
                .body.contains("""{\"page\":3}""")
        })
        close()
        // read back on the next launch, from the cache the LRS's copy replaced
        open("item-tincan")
        val again = http("GET", path)
        assertEquals("application/json", again.header("Content-Type"))
        assertEquals("""{"page":3}""", again.body)
        close()
    }

    @Test fun itemsOpenedOutsideThePlayerSendStartAndComplete() {
        signedInHome()
        // a file's first start (its landing screen's open) sends "experienced"; a later start sends nothing
        item("item-file").itemStart(app)
        assertTrue(phone.waitFor { item("item-file").completion == "Attempted" && cached() == 0L })
        item("item-file").itemStart(app)
        assertEquals(0L, cached())
        // an image counts as completed when it is shown
        home.controller.viewContent(item("item-image"), false)
        assertTrue(phone.waitFor { item("item-image").completion == "Completed" && cached() == 0L })
        assertEquals("Completed", serverCompletion("item-image"))
        assertEquals("Attempted", item("item-file").completion)
    }
}
