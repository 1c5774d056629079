/*
 * Shows a forum page in a WebView and answers the page's single sign-on handshake. onCreate takes
 * the start address from the loc query parameter of the passed URI and keeps the secret, and
 * onViewCreated loads that address. ForumClient watches navigations from the page. A URL carrying
 * both sso and sig is checked against an HMAC-SHA256 of sso under the secret. On a match, the
 * fragment loads the payload's return address with a new signed payload built from the signed-in
 * user's profile held by AgyliaApplication.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.fragment.app.Fragment

import com.obvotec.agylia.agylia.AgyliaApplication
import com.obvotec.agylia.agylia.R
import com.obvotec.agylia.agylia.Util.Logger
import com.google.android.gms.common.util.Hex

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class ForumFragment : Fragment() {

    internal lateinit var webView : WebView
    internal var url:String? = null
    /**
     * Key for every HMAC that ForumClient computes. If it is null, secret!! throws inside encode's
     * try, so encode returns an empty string and every signature check fails.
     */
    internal var secret:String? = null
    internal var SSOurl:String? = null
    internal var SSOsecret:String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(arguments != null){
            val uriString = arguments!!.getString(URI_ARG)
            val targetUri = Uri.parse(uriString)
            // Only the loc parameter is kept. A URI whose query is loc=<page> gives url <page>,
            // and with no loc, url stays null.
            url = targetUri.getQueryParameter("loc")
            secret = arguments!!.getString("secret")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.forum_layout, container, false)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        webView = view.findViewById(R.id.webview)
        // The client is installed before loading so that navigations started by the page pass
        // through shouldOverrideUrlLoading.
        webView.webViewClient = ForumClient()
        webView.loadUrl(url)
        // WebView content debugging is switched on only when the app is built with the debuggable
        // flag, and the call is made only on KitKat or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { WebView.setWebContentsDebuggingEnabled(0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)) }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
    }

    companion object {

        const val URI_ARG = "uri"

        /**
         * The action URI and the secret are stored as arguments, so onCreate reads them again
         * whenever the fragment is re-created.
         */
        fun newInstance(actionUri: String, secret: String?) =
            ForumFragment().apply {
                arguments = Bundle().apply {
                    putString(URI_ARG, actionUri)
                    putString("secret", secret)
                }
            }
    }

    private inner class ForumClient : WebViewClient() {

        // HMAC-SHA256 of the payload with the forum secret, as lowercase hex
        private fun encode(sso:String?):String{
            try {

                val mac = Mac.getInstance("HmacSHA256")
                val signingKey = SecretKeySpec(secret!!.toByteArray(Charset.forName("UTF-8")), "HmacSHA256")
                mac.init(signingKey)
                val rawHmac = mac.doFinal(sso!!.toByteArray(Charset.forName("UTF-8")))
                // The hex comes out uppercase and is lowercased here, so sig must be lowercase hex
                // to match.
                val headerValue = Hex.bytesToStringUppercase(rawHmac)
                return headerValue.lowercase()
            }
            catch (e: Exception) {
                println("Error")
                return ""
            }
        }

        private fun computeRedirect(path:String?, sso:String?, sig:String?):String?{

            var encodedString:String? = null
            val expectedSig = encode(sso)
            // An empty expected signature from a failed encode is rejected first, so an empty sig
            // can never pass. MessageDigest.isEqual compares the whole byte arrays rather than
            // stopping at the first differing byte.
            if (expectedSig.isNotEmpty() && sig != null &&
                MessageDigest.isEqual(expectedSig.toByteArray(Charset.forName("UTF-8")), sig.toByteArray(Charset.forName("UTF-8")))) {
                // Characters at or below space, such as trailing line breaks, are trimmed from
                // both ends before Base64 decoding.
                val ssoNoBreaks = sso!!.trim { it <= ' ' }
                val dataToDecode = Base64.decode(ssoNoBreaks, Base64.DEFAULT)
                val decodedString = String(dataToDecode)
                // Prefixing ? lets Uri treat the decoded text as a query string, so a payload of
                // nonce=abc&return_sso_url=<u> yields nonce abc and returnUrl <u>.
                val decodedUri = Uri.parse("?$decodedString")

                val nonce = decodedUri.getQueryParameter("nonce")
                val returnUrl = decodedUri.getQueryParameter("return_sso_url")
                val ref = (activity!!.application as AgyliaApplication).userProfileInfo!!.ref
                val email = (activity!!.application as AgyliaApplication).userProfileInfo!!.email
                val userid = (activity!!.application as AgyliaApplication).userProfileInfo!!.username

                // The reply echoes the received nonce and sends the profile's ref as external_id
                // and its username as both name and userid. Each value is URI-encoded.
                val queryString = "nonce=${Uri.encode(nonce)}&external_id=${Uri.encode(ref)}&name=${Uri.encode((activity!!.application as AgyliaApplication).userProfileInfo!!.username)}&userid=${Uri.encode(userid)}&email=${Uri.encode(email)}"
                try {
                    val data = queryString.toByteArray(Charset.forName("UTF-8"))
                    // NO_WRAP keeps the Base64 on a single line for the query string, and sig is
                    // the lowercase-hex HMAC of exactly this Base64 text.
                    encodedString = Base64.encodeToString(data, Base64.NO_WRAP)
                    return "$returnUrl" + "?sso=$encodedString&sig=${encode(encodedString)}"
                }
                catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    return ""
                }
            }
            else{
                Logger.getInstance().createFlurryLog("FORUMFRAGMENT", "Hash did not match forum sig")
            }

            return null
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            var urlToLoad:String? = url
            val targetUri = urlToLoad?.let { Uri.parse(it) }
            if(targetUri != null) {
                // Only URLs holding both sso and sig are intercepted. Returning true stops the
                // WebView from loading the original URL, while false lets it navigate normally.
                if(targetUri.queryParameterNames.contains("sso") && targetUri.queryParameterNames.contains("sig")) {
                    val path = targetUri.path
                    val sso = targetUri.getQueryParameter("sso")
                    val sig = targetUri.getQueryParameter("sig")
                    urlToLoad = computeRedirect(path, sso, sig)
                    webView.loadUrl(urlToLoad)
                    return true
                }
            }
            return false
        }

    }
}
