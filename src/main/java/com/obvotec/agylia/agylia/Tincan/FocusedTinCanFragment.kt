/*
 * Looks up the focused tile's item, then either serves its downloaded folder through a local
 * AppWebServer or loads the online course URL fetched by CloudContentService. Both paths end in
 * launch, which starts the server, keeps it in server and loads the URL with the server's /tincan/
 * path as the xAPI endpoint, so statements reach the local server either way. The server uses
 * TincanContentActivity's hostname and port, so onStop stops it and onStart starts it again.
 * onDestroyView blanks the page and drops the server.
 */
package com.obvotec.agylia.agylia.Tincan

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.BaseActivity
import com.obvotec.agylia.agylia.Data.Attachment
import com.obvotec.agylia.agylia.Data.Catalogue.CatalogueItem
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentCallback
import com.obvotec.agylia.agylia.Service.CloudContent.CloudContentService
import com.obvotec.agylia.agylia.Service.CloudContent.ContentRequestResponse

import java.io.File
import java.io.IOException

/**
 * Start tab of the focus layout: runs the course named by the focus entry's action (ce://<item id>)
 * in a WebView, the way TincanContentActivity does. A downloaded TinCan package is served from its
 * download folder; anything else is launched online.
 */
class FocusedTinCanFragment : Fragment() {

    /**
     * lateinit: set in onCreateView, before any other use.
     */
    lateinit var webView: WebView
    /**
     * Null until launch runs, and again after onDestroyView.
     */
    private var server: AppWebServer? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.forum_layout, container, false)
        webView = view.findViewById(R.id.webview)
        return view
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity as BaseActivity
        val app = activity.agyliaApplication

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()

        val action = Uri.parse(activity.controller.getFocusedTile()!!.action)
        val item = action.host?.let { app.catalogueService.getItemById(it) } ?: return
        // Added before any page loads, so the course script can call it from its first line.
        webView.addJavascriptInterface(TincanContentActivity.WebAppInterface(app, activity, item), "Android")

        // Only a downloaded TinCan package is served from disk; every other case, downloaded or
        // not, goes online.
        if (item.type == CatalogueItem.TYPE_TINCAN && item.isDownloaded(activity)) {
            item.itemStart(app)
            launch(activity, item, File(item.getDownloadFolder(activity)),
                    "http://${TincanContentActivity.hostname}:${TincanContentActivity.port}/content/" + item.launchPath)
        } else {
            CloudContentService(app).fetchItemDownloadUrls(item, object : CloudContentCallback {
                override fun foundItemDownloadUrl(item: CatalogueItem, requestResponse: ContentRequestResponse) {
                    // The view may be gone by the time the URL arrives.
                    if (this@FocusedTinCanFragment.view != null) {
                        item.itemStart(app)
                        // No content folder is passed, since the course itself comes from the
                        // online URL.
                        launch(activity, item, null, requestResponse.getCourseUrl(item))
                    }
                }

                override fun foundAttachmentDownloadUrl(name: String, url: String, requestResponse: ContentRequestResponse) {}
                override fun foundTaskEvidenceURL(attachment: Attachment, name: String, url: String, host: String, requestResponse: ContentRequestResponse) {}
                override fun publishProgress(progress: Int) {}
                override fun downloadStopped() {}
            }, false)
        }
    }

    /**
     * Starts the local server (content, xAPI statements and state) and loads startUrl with the
     * same launch parameters as TincanContentActivity.
     */
    private fun launch(activity: BaseActivity, item: CatalogueItem, contentDir: File?, startUrl: String) {
        val hostname = TincanContentActivity.hostname
        val port = TincanContentActivity.port
        val server = AppWebServer(activity, hostname, port, contentDir, null)
        try {
            // A failed start is only logged; the page still loads with an endpoint no server
            // answers.
            server.start()
        } catch (e: IOException) {
            Log.e(TAG, "launch: Unable to start server", e)
        }
        // Kept even when start failed, so onStart tries again.
        this.server = server

        val builder = Uri.parse(startUrl).buildUpon()
        builder.appendQueryParameter("endpoint", "http://$hostname:$port/tincan/")
        // actor comes from the sign-in response's LRS agent, so signInResponse must already be
        // set.
        builder.appendQueryParameter("actor", activity.agyliaApplication.signInResponse.lrsConfig.agent)
        builder.appendQueryParameter("activity_id", item.activityId)
        builder.appendQueryParameter("grouping", item.activityId)
        builder.appendQueryParameter("auth", "IGNORED")
        Log.i(TAG, "launch: Launching: $builder")
        webView.loadUrl(builder.toString())
    }

    override fun onStart() {
        super.onStart()
        // Takes the port back once TincanContentActivity's server has let it go.
        val server = server ?: return
        try {
            // isAlive prevents a second start of a server that is already running.
            if (!server.isAlive) server.start()
        } catch (e: IOException) {
            Log.e(TAG, "onStart: Unable to restart server", e)
        }
    }

    override fun onStop() {
        super.onStop()
        // Frees the port for TincanContentActivity's own server.
        server?.stop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Blanking the page stops the course script before its server goes away.
        webView.loadUrl("about:blank")
        server?.stop()
        // Cleared so onStart will not restart this stopped server.
        server = null
    }

    companion object {
        private const val TAG = "FocusedTinCanFragment"
    }
}
