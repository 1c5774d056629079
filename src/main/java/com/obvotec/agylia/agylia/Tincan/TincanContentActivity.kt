package com.obvotec.agylia.agylia.Tincan

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.CustomUi.PDFViewer
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.RealmDB
import com.obvotec.agylia.agylia.Tincan.Manifest.ScormManifest
import com.obvotec.agylia.agylia.Tincan.Manifest.TincanManifest
import com.obvotec.agylia.agylia.Util.UnzipUtil

import java.io.File
import java.io.IOException
import java.util.Date
import java.util.Timer
import kotlin.concurrent.schedule

/**
 * Each instance owns one AppWebServer; all instances share the fixed hostname and port from the
 * companion object.
 */
class TincanContentActivity : BaseActivity() {
    internal lateinit var webView: WebView
    internal lateinit var server: AppWebServer
    internal var item: CatalogueItem? = null
    /**
     * Holds the activity itself so it can be passed to WebAppInterface as its Context.
     */
    var act: TincanContentActivity? = null
    var downloadId: Long = 0
    /**
     * File name relative to the public Downloads directory; openDownload looks for it there.
     */
    var FILE = ""
    /**
     * Set only in online mode; otherwise it stays empty when startUpServer parses it.
     */
    private var startUrl = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tincan_activity)

        webView = findViewById(R.id.browser_webview)

        this.supportActionBar!!.setTitle(R.string.consul_name)

        act = this

        val itemId = intent.getStringExtra("ITEMID")
        val mode = intent.getStringExtra("LAUNCH_MODE")

        val db = RealmDB(this)
        // The `!!` throws if the ITEMID extra is absent. Later lines use `item!!` on the lookup
        // result, so they throw if no item matches the key.
        this.item = db.getBaseCatalogueItemViaKey(itemId!!)

        if (mode == "online") {
            startUrl = intent.getStringExtra("STARTURL")!!
        }

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true

        settings.setSaveFormData(false);

        settings.useWideViewPort = true;
        settings.loadWithOverviewMode = true;

        settings.builtInZoomControls = true;
        settings.displayZoomControls = false;

        settings.allowFileAccess = true;
        settings.setAppCachePath(applicationContext.cacheDir.absolutePath);

        // File URLs cannot reach other origins or other files; content is loaded over http from
        // the local server instead.
        settings.allowUniversalAccessFromFileURLs = false
        settings.allowFileAccessFromFileURLs = false
        settings.domStorageEnabled = true
        // Lets pages from the plain-http local server load https resources, and the reverse,
        // without the WebView blocking them.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

        // The bridge name "Android" must match the name used by the script from script(), which
        // calls Android.endContent.
        webView.addJavascriptInterface(WebAppInterface(this.agyliaApplication, act!!, this.item!!), "Android")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging is switched on only when the installed app is flagged
            // debuggable.
            WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // A page load can finish after the activity is destroyed; injecting scripts then
                // is skipped.
                if (isDestroyed) {
                    return
                }

                webView.evaluateJavascript("window.close = () => { window.location = 'app://close'; }", null)
                webView.evaluateJavascript(script(), null)
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("mailto:")) {
                    startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    return true
                } else if (url.startsWith("tel:")) {
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    return true
                } else if (url.startsWith("app://close")) {
                    onBackPressed()
                } else if (!url.contains(".cmbackbone.net") && !url.startsWith("http://$hostname:$port/")) {
                    view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    return true
                }

                return super.shouldOverrideUrlLoading(view, url)
            }

            @TargetApi(Build.VERSION_CODES.N)
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                if (request?.url.toString().startsWith("mailto:")) {
                    startActivity(Intent(Intent.ACTION_SENDTO, request?.url))
                    return true
                } else if (request?.url.toString().startsWith("tel:")) {
                    startActivity(Intent(Intent.ACTION_DIAL, request?.url))
                    return true
                } else if (request?.url.toString().startsWith("app://close")) {
                    onBackPressed()
                }

                return super.shouldOverrideUrlLoading(view, request)
            }
        }

        // The toolbar shows the catalogue item's name rather than the page title.
        this.supportActionBar!!.title = this.item!!.name

        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)

                if (isDestroyed) {
                    return
                }

                // Page titles arrive as content loads, so the item name is written back after each
                // one.
                supportActionBar!!.title = item!!.name
            }
        }

        this.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        this.supportActionBar!!.setDisplayShowHomeEnabled(true)

        startUpServer()
    }

    /**
     * Opens FILE from the Downloads directory in PDFViewer, passing its absolute path. If the file
     * is absent, it shows a toast instead.
     */
    fun openDownload() {
        val context = this
        var fileIntent = Intent(context, PDFViewer::class.java)
        var dir = Environment.getExternalStorageDirectory().absolutePath + "/"
        dir += Environment.DIRECTORY_DOWNLOADS + "/"

        val f = File(dir + FILE)
        if (f.exists()) {
            f.name
            fileIntent.putExtra("FILE", f.absolutePath)
            this.startActivity(fileIntent)

            Toast.makeText(context, "Download Completed", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "File failed to download or open Failed or filed ", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Starts the local server for this item and loads the launch URL into the WebView. The server
     * must be running before loadUrl, or the first request to the local server fails.
     */
    private fun startUpServer() {
        val bridgeFolder = File(filesDir.absolutePath + "/bridge/")

        var lrsConfig = agyliaApplication.signInResponse.lrsConfig

        // A player just destroyed keeps its server a moment longer; it lets the fixed port go now
        lastServer?.stop()

        // Streamed items and all videos use the remote start URL. Everything else is served from
        // the download folder.
        val url = if (!this.item!!.isDownloaded(this.baseContext) || this.item!!.friendlyType == "Video") {
            // Passing null for both folders leaves this server serving no local content, only the
            // tincan endpoint the content is told to use.
            server = AppWebServer(this, hostname, port, null, null)

            try {
                Log.d("SERVER", server.listeningPort.toString())

                // An IOException from start is only logged, and the URL is still loaded.
                if (!server.isAlive) {
                    server.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            val uri = Uri.parse(startUrl)

            val builder = uri.buildUpon()
            // Both branches add the same xAPI launch parameters. Statements go to the local
            // server's tincan path, the actor is the signed-in learner's agent, and the activity
            // id doubles as the grouping.
            builder.appendQueryParameter("endpoint", "http://$hostname:$port/tincan/")
            builder.appendQueryParameter("actor", lrsConfig.agent)
            builder.appendQueryParameter("activity_id", this.item!!.activityId)
            builder.appendQueryParameter("grouping", this.item!!.activityId)
            builder.appendQueryParameter("auth", "IGNORED")
            builder.toString()
        } else {
            // This server serves the downloaded package and the extracted SCORM bridge. Launch
            // paths below are relative to the server root.
            server = AppWebServer(this, hostname, port, File(this.item!!.getDownloadFolder(this)), bridgeFolder)

            try {
                Log.d("SERVER", server.listeningPort.toString())

                if (!server.isAlive) {
                    server.start()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }

            var endpoint: String? = null

            if (this.item!!.type == CatalogueItem.TYPE_TINCAN) {
                var manifest = TincanManifest(this.item!!.getDownloadFolder(this))
                if (this.item!!.isDownloaded(this.baseContext)) {
                    endpoint = "content/" + this.item!!.launchPath
                }
            } else if (this.item!!.type == CatalogueItem.TYPE_SCORM) {
                var originalManifest = ScormManifest(this.item!!.getDownloadFolder(this));
                var bridgeZip = File(this.filesDir.absolutePath + "/bridge.zip")

                // Re-extract the bridge when it is missing or older than the bundled zip
                if (!bridgeFolder.exists() || !bridgeFolder.isDirectory || bridgeFolder.lastModified() < bridgeZip.lastModified()) {
                    if (bridgeFolder.exists()) {
                        bridgeFolder.delete()
                    }

                    try {
                        UnzipUtil.unzip(bridgeZip.absolutePath, bridgeFolder.absolutePath)
                        // Stamping the folder with the current time makes the check above skip
                        // extraction until a newer bridge.zip appears.
                        bridgeFolder.setLastModified(Date().time)
                    } catch (e: IOException) {
                        Log.e(TAG, "onStart: Unable to extract bridge", e)
                    }
                }

                // For example, a manifestFolder of "course/" and a launchFile of "index.html" give
                // the bridge page a launch_path of "../content/course/index.html". The launch_path
                // points up from the bridge folder to the package served under content.
                endpoint = "bridge/.orbit/bridge/index.html?launch_path=../content/" + originalManifest.manifestFolder + originalManifest.launchFile
            }

            val url = Uri.parse("http://$hostname:$port/" + endpoint)

            val builder = url.buildUpon()
            builder.appendQueryParameter("endpoint", "http://$hostname:$port/tincan/")
            builder.appendQueryParameter("actor", lrsConfig.agent)
            builder.appendQueryParameter("activity_id", this.item!!.activityId)
            builder.appendQueryParameter("grouping", this.item!!.activityId)
            builder.appendQueryParameter("auth", "IGNORED")
            builder.toString()
        }

        // Remembered so the next player can stop this server and take the fixed port, even if this
        // activity's delayed stop has not run yet.
        lastServer = server
        Log.i(TAG, "onStart: Launching: $url")
        webView.loadUrl(url)
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Blanking the page stops the content's scripts before the server goes away.
        webView.loadUrl("about:blank")

        // Shut the local server down shortly after the page has been cleared
        val server = this.server
        // The server is captured in a local before scheduling, so the timer task does not reach
        // back into the destroyed activity. The timer thread is not a daemon.
        Timer("ClearDown", false).schedule(500L) {
            server.stop()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The WebView's history and state are saved with the activity state and restored in
        // onRestoreInstanceState.
        webView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        webView.restoreState(savedInstanceState)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Replaces window.opener with a stub, so content that posts a message to its opener's parent
     * calls Android.endContent instead.
     */
    fun script(): String {
        return """

window.opener = { parent: {} };
window.opener.parent.postMessage = function() { Android.endContent(''); }
"""
    }

    class WebAppInterface(private val application: AgyliaApplication, private val mContext: Context, private var item: CatalogueItem) {

        /** Marks the item as complete when the web content signals its end  */
        @JavascriptInterface
        fun endContent(toast: String) {
            Log.d("WebAppInterface", "Vimeo finished")

            // Bridge calls arrive on a WebView background thread, so itemComplete is posted to the
            // main looper.
            Handler(Looper.getMainLooper()).post(object: Runnable {
                override fun run() {
                    Log.d("UI thread", "I am the UI thread");
                    item.itemComplete(application)
                }
            })
        }
    }

    companion object {
        private var TAG = "TincanContentActivity"
        internal val hostname = "127.0.0.1"
        internal val port = 4444
        /**
         * Static, so it survives across activity instances. startUpServer stops it before binding
         * the same port again.
         */
        private var lastServer: AppWebServer? = null
    }

}
