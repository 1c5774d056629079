// The device's part, for the launcher and the tests: what a phone's OS does for the app under Robolectric
// (keystore, network state and its sticky broadcast, starting and finishing Activities, results, the main
// looper with time passing) and its screen and touch (what is shown, tap, type, back, push, screenshot).
package stubs.device

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.firebase.messaging.RemoteMessage
import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.MyFirebaseMessagingService
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

class Phone : TestRule {
    private class Entry(val controller: ActivityController<out Activity>, val requestCode: Int, val request: Intent?)

    private val stack = ArrayList<Entry>()
    val app get() = RuntimeEnvironment.getApplication()
    val current: Activity? get() = stack.lastOrNull()?.controller?.get()
    /** Intents the app sent that no Activity of its own handles (web pages, viewers, the store). */
    val outside = ArrayList<Intent>()
    private var online = true

    init {
        // the device log (logcat), when asked for
        if (System.getenv("PHONE_LOG") != null) ShadowLog.stream = System.err
        // the former app process ends, when no test's rule has ended it
        running?.end()
        running = this
    }

    /** Sets the connectivity state and broadcasts it (sticky), as the OS does. */
    fun network(on: Boolean) {
        online = on
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(if (!on) null else ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !on))
    }

    /** The launcher's tap on the app icon, with the network as it is. */
    fun launch(): Activity {
        network(online)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        show(intent, -1)
        return current!!
    }

    private fun show(intent: Intent, requestCode: Int) {
        val name = intent.component?.className
        val cls = name?.let { runCatching { Class.forName(it, true, app.classLoader) }.getOrNull() }
        if (cls == null || !Activity::class.java.isAssignableFrom(cls)) { outside += intent; return }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            val at = stack.indexOfLast { it.controller.get().javaClass == cls }
            if (at >= 0) while (stack.size > at) close(stack.removeAt(stack.size - 1))
        }
        stack.lastOrNull()?.controller?.let { if (!it.get().isFinishing && resumed(it.get())) it.pause().stop() }
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent)
        stack += Entry(controller, requestCode, intent)
        controller.setup()
    }

    private fun close(entry: Entry) {
        val c = entry.controller
        if (resumed(c.get())) { runCatching { c.pause() }; runCatching { c.stop() } }
        runCatching { c.destroy() }
    }

    /** Not yet paused (one below the top was paused and stopped when another came over it). */
    private fun resumed(activity: Activity) =
        (activity as? LifecycleOwner)?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) ?: true

    /** Starts what the app asked for and closes what it finished, until nothing changes. */
    private fun settle() {
        var changed = true
        while (changed) {
            changed = false
            val top = current
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                val forResult = top?.let { shadowOf(it).nextStartedActivityForResult }
                show(next, forResult?.requestCode ?: -1)
                changed = true
                continue
            }
            val finished = stack.lastOrNull { it.controller.get().isFinishing } ?: continue
            val index = stack.indexOf(finished)
            stack.removeAt(index)
            close(finished)
            val below = stack.getOrNull(index - 1)
            if (below != null && finished.requestCode >= 0) {
                val child = shadowOf(finished.controller.get())
                shadowOf(below.controller.get()).receiveResult(finished.request, child.resultCode, child.resultIntent)
            }
            if (index == stack.size && below != null && !below.controller.get().isFinishing) below.controller.restart().resume()
            changed = true
        }
    }

    /** Lets [seconds] pass: the main looper runs its messages and timers while background work goes on. */
    fun pump(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            settle()
            Thread.sleep(20)
        } while (System.nanoTime() < end)
    }

    /** Pumps until [done] holds or [seconds] pass; tells which. */
    fun waitFor(seconds: Double = 20.0, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            if (runCatching(done).getOrDefault(false)) return true
            pump(0.1)
        }
        return runCatching(done).getOrDefault(false)
    }

    /** The windows on screen, top last: the current Activity and the dialogs it shows. */
    fun windows(): List<View> {
        val activity = current ?: return emptyList()
        val dialogs = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).mapNotNull { it.window?.decorView }
        return listOf(activity.window.decorView) + dialogs
    }

    fun idName(view: View): String =
        if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")

    private fun shown(view: View): Boolean = view.isShown

    private fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The activity, its fragments and every visible text with its view's id name. */
    fun screen(): String {
        val activity = current ?: return "(no activity)"
        val out = StringBuilder("activity ${activity.javaClass.simpleName}\n")
        if (activity is FragmentActivity) {
            fun list(fm: androidx.fragment.app.FragmentManager, depth: Int) {
                fm.fragments.filter { it.isAdded && !it.isHidden }.forEach {
                    out.append("  ".repeat(depth)).append("fragment ${it.javaClass.simpleName}\n")
                    list(it.childFragmentManager, depth + 1)
                }
            }
            list(activity.supportFragmentManager, 1)
        }
        windows().forEach { root ->
            views(root).filter { shown(it) && it is WebView }.forEach {
                out.append("  [${idName(it)}] web: ${shadowOf(it as WebView).lastLoadedUrl}\n")
            }
            views(root).filter { shown(it) && it is TextView && (it.text.isNotBlank() || it is EditText) }.forEach {
                val text = (it as TextView).text.toString().replace('\n', ' ')
                val hint = if (it is EditText && it.hint != null) " (${it.hint})" else ""
                out.append("  [${idName(it)}] ${if (it is EditText) "edit: " else ""}$text$hint${if (!it.isEnabled) " (disabled)" else ""}\n")
            }
        }
        return out.toString()
    }

    /** The visible view with that id name ("id#2": the second of them), or else the text field with that hint, or else the one showing that text. */
    fun find(key: String): View? {
        val all = windows().reversed().flatMap { views(it).filter(::shown).toList() }
        key.substringAfterLast('#', "").toIntOrNull()?.let { n -> return all.filter { idName(it) == key.substringBeforeLast('#') }.getOrNull(n - 1) }
        return all.firstOrNull { idName(it) == key }
            ?: all.firstOrNull { it is EditText && it.hint?.toString().equals(key, ignoreCase = true) }
            ?: all.firstOrNull { it is TextView && it.text.toString().equals(key, ignoreCase = true) }
            ?: all.firstOrNull { it is TextView && it.text.toString().contains(key, ignoreCase = true) }
    }

    /** Clicks the view (or the nearest clickable view around it, as a finger on a list row does). */
    fun tap(key: String): Boolean {
        var view: View? = find(key) ?: return false
        if (view!!.isFocusableInTouchMode) view.requestFocus()
        while (view != null && !view.isClickable) view = view.parent as? View
        view?.performClick() ?: return false
        pump(0.2)
        return true
    }

    fun type(key: String, text: String): Boolean {
        val view = find(key) as? EditText ?: return false
        view.requestFocus()
        view.setText(text)
        pump(0.2)
        return true
    }

    /** A swipe up on the list (or scroll view) with that id name, or else on the first one on screen that goes on down:
     *  it moves on by most of its height. */
    fun scroll(key: String): Boolean {
        val all = windows().reversed().flatMap { views(it).filter(::shown).toList() }
        val view = (if (key.isEmpty()) all.firstOrNull { it.canScrollVertically(1) } else find(key)) ?: return false
        view.scrollBy(0, view.height * 3 / 4)
        pump(0.3)
        return true
    }

    fun back() {
        val dialog = ShadowDialog.getShownDialogs().lastOrNull(Dialog::isShowing)
        if (dialog != null) dialog.onBackPressed() else current?.onBackPressed()
        pump(0.2)
    }

    /** A push message as Play services would deliver it to the app's messaging service. */
    fun push(data: Map<String, String>) {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val bundle = Bundle()
        data.forEach { (k, v) -> bundle.putString(k, v) }
        val worker = Thread { service.onMessageReceived(RemoteMessage(bundle)) }
        worker.start()
        while (worker.isAlive) pump(0.05)
    }

    /** A message on the legacy GCM path: Play services' RECEIVE intent, to the app's service that takes it. */
    fun gcm(data: Map<String, String>) {
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName)
        data.forEach { (k, v) -> intent.putExtra(k, v) }
        val service = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(service) as Class<Service>, intent).create().startCommand(0, 1)
        pump(0.2)
    }

    /** The tap on the newest notification in the tray: its PendingIntent is sent. */
    fun openNotification(): Boolean {
        val tray = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        (tray.maxByOrNull { it.`when` } ?: return false).contentIntent.send()
        pump(0.2)
        return true
    }

    /** The web page last loaded in the WebView on screen sends the browser on (a sign-in page, once the user has
     *  signed in there): the engine fetches it and hands the redirect to the app's WebViewClient. */
    fun webRedirect(): Boolean {
        val web = windows().flatMap { views(it).filter(::shown).toList() }.filterIsInstance<WebView>().lastOrNull() ?: return false
        val page = URL(shadowOf(web).lastLoadedUrl ?: return false).openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        val next = page.getHeaderField("Location") ?: return false
        @Suppress("DEPRECATION")
        if (!shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, next)) web.loadUrl(next)
        pump(0.2)
        return true
    }

    /** Draws the current screen into a PNG (needs native graphics). */
    fun shot(file: File) {
        val root = current?.window?.decorView ?: return
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A new process: every Activity closed, the Application's fields as a fresh process has them, then the launcher's tap. */
    fun restart(): Activity {
        stop()
        while (shadowOf(app).nextStartedActivity != null) continue
        (app as AgyliaApplication).apply {
            appTheme = null; applicationScope = null; applicationConfig = null; applicationService = null
            taskService = null; fields = null; fbToken = null; translationMap = HashMap()
        }
        return launch()
    }

    /** A request as a page in a WebView makes it (page scripts do not run here); gives "<code> <body>". */
    fun http(method: String, url: String, body: String? = null): String {
        val c = URL(url).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        val stream = if (c.responseCode < 400) c.inputStream else c.errorStream
        return "${c.responseCode} ${stream?.readBytes()?.decodeToString() ?: ""}"
    }

    /** The app process ends: its replies still on the way (OkHttp names its thread by the call) arrive first, then its
     *  screens close and so do the servers they hold (the course player's port). */
    fun end() {
        val until = System.nanoTime() + 10_000_000_000
        fun calling() = Thread.getAllStackTraces().keys.any { it.name.startsWith("OkHttp http") }
        var called: Boolean
        do { called = calling(); pump(1.0) } while ((called || calling()) && System.nanoTime() < until)
        stop()
        running = null
    }

    /** As a test's rule, the app process ends with the test, before Robolectric resets the app for the next one. */
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try { base.evaluate() } finally { end() }
    }

    /** Stops the app: every Activity is closed. */
    fun stop() {
        while (stack.isNotEmpty()) close(stack.removeAt(stack.size - 1))
    }

    companion object {
        private var running: Phone? = null
    }
}
