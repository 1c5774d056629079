package com.obvotec.agylia.agylia

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.common.util.Hex

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Opens the learner portal page loc, signed like the chat bot page: the user and host are added to
 * the query, then a signature over the URL so far, keyed with the scope's API key.
 */
class LearnerPortalActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.forum_layout)

        val key = intent.getStringExtra("key")!!
        val builder = Uri.parse(intent.getStringExtra("loc")).buildUpon()
            .appendQueryParameter("userid", intent.getStringExtra("user"))
            .appendQueryParameter("host", intent.getStringExtra("host"))
        builder.appendQueryParameter("signature", encode(key, builder.build().toString()))

        val webView = findViewById<WebView>(R.id.webview)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Keeps the portal's own navigation inside this page.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(builder.build().toString())
    }

    // Lowercase hex HMAC-SHA256 of the data
    private fun encode(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return Hex.bytesToStringUppercase(mac.doFinal(data.toByteArray(Charsets.UTF_8))).lowercase()
    }
}
