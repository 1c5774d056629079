/*
 * Shows a chat bot page in a WebView. onCreate reads the target uri, display name and user id from
 * the launching intent, then takes the signing key and page location from that uri's query
 * parameters. It builds a query string, appends an HMAC signature of that exact string, and loads
 * the result, so any change to parameter order or encoding changes the signature.
 */
package com.obvotec.agylia.agylia

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment.ChatBotFragment
import com.google.android.gms.common.util.Hex

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ChatBotActivity: AppCompatActivity() {
    internal lateinit var webView: WebView

    internal var uriString: String? = null
    internal var key: String? = null
    internal var chatBotUri: String? = null

    internal var name: String? = "sam"
    internal var username: String? = "samdoe"

    companion object {
        val URI_ARG = "uri"
        val NAME_ARG = "name"
        val USERNAME_ARG = "userid"

        fun newInstance(actionUri:String): ChatBotFragment {
            return ChatBotFragment().apply {
                arguments = Bundle()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.forum_layout)

        //Grab the passed info needed to connect to the chat bot
        uriString = intent.getStringExtra(URI_ARG)
        // A missing extra yields null, replacing the field's initial value.
        name = intent.getStringExtra(NAME_ARG)
        username = intent.getStringExtra("uid")

        val uri = Uri.parse(uriString)
        key = uri.getQueryParameter("key")
        chatBotUri = uri.getQueryParameter("loc")


        webView = findViewById<WebView>(R.id.webview)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // Blocks http resources from loading inside an https page.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        try {
            // Only the name is URL-encoded, so "Sam Doe" becomes Sam+Doe, while username is
            // inserted as is.
            val encodedName = URLEncoder.encode(name, "utf-8")
            var queryString = chatBotUri + "?first_name=" + encodedName + "&userid=" + username

            // The signature covers everything before it, for example
            // loc?first_name=Sam+Doe&userid=sd, and is appended last so it is not part of its own
            // input.
            queryString += "&signature=" + encode(queryString)

            webView.loadUrl(queryString)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false)
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

    }


    // Lowercase hex HMAC-SHA256 of the data, keyed with the key from the passed uri
    private fun encode(data: String): String {
        // Any failure, including a null key, is caught, printed as "Error" and returns an empty
        // string as the signature.
        try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key!!.toByteArray(charset("UTF-8")), "HmacSHA256"))
            // Uppercase hex is lowercased, giving 64 lowercase hex characters for the 32-byte
            // SHA-256 MAC.
            return Hex.bytesToStringUppercase(mac.doFinal(data.toByteArray(charset("UTF-8")))).toLowerCase()
        } catch (e: Exception) {
            println("Error")
            return ""
        }

    }
}
