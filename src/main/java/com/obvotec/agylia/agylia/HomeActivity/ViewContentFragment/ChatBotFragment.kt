/*
 * Opens a chat page in a WebView through a signed link built from the fragment arguments.
 * newInstance packs the action URI, name and user id. onCreate then pulls the HMAC key and page
 * location out of that URI's query, and onViewCreated builds the query string, signs it with
 * encode and loads it.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.R
import com.google.android.gms.common.util.Hex

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ChatBotFragment : Fragment() {
    internal var uriString : String? = null
    internal lateinit var webView: WebView
    internal var name : String? = "jordan"
    internal var username: String? = "jordansmith"
    /**
     * The secret for the signature comes from the "key" query parameter of the action URI, and
     * chatBotUri is the page base taken from its "loc" parameter.
     */
    internal var key : String? = null
    internal var chatBotUri : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // Replaces the default name and username with the argument values.
            uriString = arguments!!.getString(URI_ARG)
            name = arguments!!.getString(NAME_ARG)
            username = arguments!!.getString(USERNAME_ARG)
            val uri = Uri.parse(uriString)
            key = uri.getQueryParameter("key")
            chatBotUri = uri.getQueryParameter("loc")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.forum_layout, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        try {
            val encodedName = URLEncoder.encode(name, "utf-8")
            // Only the name is percent-encoded; for example, name "a b" and user "u1" give
            // base?first_name=a+b&userid=u1.
            var queryString = "$chatBotUri?first_name=$encodedName&userid=$username"
            // The signature covers the whole unsigned URL, base included, so it must be computed
            // before the signature parameter is appended.
            val hash = encode(queryString)
            queryString += "&signature=$hash"
            webView.loadUrl(queryString)
            // Disables remote debugging of WebView contents
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                WebView.setWebContentsDebuggingEnabled(false)
            }
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }

    // HMAC-SHA256 of the data with the query's key, as lowercase hex
    private fun encode(data: String): String {
        // A null key throws inside the try, so any failure returns an empty string and the page
        // loads with an empty signature.
        try {
            val hasher = Mac.getInstance("HmacSHA256")
            hasher.init(SecretKeySpec(key!!.toByteArray(Charset.forName("UTF-8")), "HmacSHA256"))
            val rawHmac = hasher.doFinal(data.toByteArray(Charset.forName("UTF-8")))
            // A 32-byte SHA-256 MAC becomes 64 hex characters, and lowercasing gives the form the
            // page receives.
            val hexEncodedHash = Hex.bytesToStringUppercase(rawHmac)
            return hexEncodedHash.toLowerCase()
        } catch (e: Exception) {
            println("Error")
            return ""
        }
    }

    companion object {
        val URI_ARG = "uri"
        val NAME_ARG = "name"
        val USERNAME_ARG = "userid"

        /**
         * The action URI must carry "key" and "loc" query parameters, since onCreate reads both
         * from it.
         */
        fun newInstance(actionUri: String, name: String?, username: String?): ChatBotFragment {
            val fragment = ChatBotFragment()
            val args = Bundle()
            args.putString(URI_ARG, actionUri)
            args.putString(NAME_ARG, name)
            args.putString(USERNAME_ARG, username)
            fragment.arguments = args
            return fragment
        }
    }
}
