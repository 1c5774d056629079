/*
 * Shows either a web address or a local file, given by the "URL" extra, in a WebView with
 * JavaScript and DOM storage on. The back key and the action bar's up button both walk back
 * through the WebView's own history before leaving the activity.
 */
package com.obvotec.agylia.agylia

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.security.NetworkSecurityPolicy
import android.view.MenuItem
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.File

/**
 * Houses the Web View that loads an HTML link or a local file and has configuration
 * settings set (javascript enabled etc..)
 */
class HTMLActivity: BaseActivity() {

    /**
     * Set in onCreate and read by onBackPressed, so it must be set before any back press arrives.
     */
    internal lateinit var webView: WebView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.webactivitylayout)
        webView = findViewById(R.id.webView)

        // Setting a WebViewClient keeps link clicks inside this WebView rather than handing them
        // to an outside browser.
        webView.webViewClient = object : WebViewClient() {}
        webView.webChromeClient = object : WebChromeClient() {}

        // Enable Javascript
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true

        // Enable Debug
        WebView.setWebContentsDebuggingEnabled(0 != (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))

        val nSPolicy = NetworkSecurityPolicy.getInstance()

        nSPolicy.isCleartextTrafficPermitted
        val url: String = intent.getStringExtra("URL")

        if (url.contains("http")) {
            webView.loadUrl(url)
        } else {
            if (File(url).exists()) {
                webView.loadUrl("file://$url")
            }
        }

        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    override fun onBackPressed() {
        // Back first steps through pages visited in the WebView, and only finishes the activity
        // once there is no history left.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Up is routed through onBackPressed so that it also walks the WebView history.
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

}
