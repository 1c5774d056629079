/*
 * Runs an implicit-grant sign-in inside an embedded WebView and hands the resulting tokens back to
 * the hosting activity. When the view is created, it reads the SSO connection, client id and
 * tenant from the application scope and builds an authorize URL. It then clears the WebView's
 * cache, history and cookies before loading that URL. The inner WebViewClient checks every
 * navigation for the callback redirect, parses the tokens from its fragment, sets the activity
 * result and starts the SSO login. Back presses step back through WebView history, and the
 * callback that handles them is enabled only while the WebView has history to return to.
 */
package com.obvotec.agylia.agylia.LoginFlow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.activity.OnBackPressedCallback
import androidx.activity.addCallback
import androidx.fragment.app.Fragment
import com.obvotec.agylia.agylia.Auth.Auth0Activity
import com.obvotec.agylia.agylia.Auth.AuthenticationActivityResult
import com.obvotec.agylia.agylia.Auth.AuthenticationActivitySetup
import com.obvotec.agylia.agylia.BaseActivity

class Auth0Fragment: Fragment() {
    private var ssoConnection: String? = null
    private var authUrl: String? = null
    /**
     * Marker path shared by the redirect_uri built in onCreateView and the check in
     * shouldOverrideUrlLoading, so both places must keep the same value.
     */
    private val callback = "sso-callback"
    private var webView: WebView? = null
    private var backPressedCallback: OnBackPressedCallback? = null

    /**
     * Each read of this property builds a new client instance.
     */
    internal val webChromeClient: WebChromeClient
        get() = AuthenticationWebChromeClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registering with the fragment as lifecycle owner keeps the callback active only while
        // the fragment is at least started; doUpdateVisitedHistory later switches its enabled
        // flag.
        backPressedCallback = requireActivity()
            .onBackPressedDispatcher
            .addCallback(this, onBackPressed = {
                tryNavigateBack()
            })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        @SuppressLint("SetJavaScriptEnabled")

        val view = LinearLayout(context)
        ssoConnection = (activity as BaseActivity).agyliaApplication.applicationScope?.getSsoConnection()
        val ssoClientId: String? = (activity as BaseActivity).agyliaApplication.applicationScope?.getSsoClient()
        val ssoTenant: String? = (activity as BaseActivity).agyliaApplication.applicationScope?.getSsoTenantName()

        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Only the first "!"-separated segment is used, so "a!b" selects connection "a";
        // ssoConnection must be non-null with a non-empty first segment, or this line or the index
        // below throws.
        val connections = ssoConnection!!.split("!".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        // With response_type=token the tokens come back in the fragment of the redirect to the
        // tenant's sso-callback path, which AuthenticationWebViewClient intercepts.
        authUrl = ("https://" + ssoTenant + ".auth0.com/authorize?" + "client_id=" + ssoClientId + "&response_type=token&" + "connection=" + connections[0] + "&scope=openid%20profile%20email&redirect_uri=" + "https://" + ssoTenant + ".auth0.com/" + callback)

        webView = WebView(activity)
        webView!!.isVerticalScrollBarEnabled = false
        webView!!.isHorizontalScrollBarEnabled = false
        webView!!.settings.javaScriptEnabled = true
        webView!!.layoutParams = params
        webView!!.settings.savePassword = false
        webView!!.clearCache(true)
        webView!!.clearHistory()
        // Ensure password and user are not saved in cache
        webView!!.settings.saveFormData = false
        webView!!.settings.savePassword = false
        webView!!.settings.javaScriptEnabled = true
        webView!!.settings.domStorageEnabled = true
        webView!!.settings.databaseEnabled = true
        webView!!.settings.saveFormData = false
        webView!!.settings.useWideViewPort = true
        webView!!.settings.loadWithOverviewMode = true
        webView!!.settings.builtInZoomControls = true
        webView!!.settings.displayZoomControls = false
        webView!!.settings.allowFileAccess = true
        webView!!.settings.allowUniversalAccessFromFileURLs = true
        webView!!.settings.domStorageEnabled = true
        // Remote debugging of web contents is on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        webView!!.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // API 22 and later clear cookies through CookieManager directly, while older releases go
        // through CookieSyncManager; either way, no earlier session cookie reaches the sign-in
        // page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
        } else {
            val cookieSyncMngr: CookieSyncManager = CookieSyncManager.createInstance(activity)
            cookieSyncMngr.startSync()
            val cookieManager: CookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }


        webView!!.webViewClient = AuthenticationWebViewClient()
        webView!!.webChromeClient = webChromeClient
        webView!!.loadUrl(authUrl)
        view.addView(webView)
        return view
    }

    /**
     * Does nothing before the view exists, or when the WebView is detached or has no history.
     */
    fun tryNavigateBack() {
        val webView = webView ?: return
        if (webView.isAttachedToWindow && webView.canGoBack()) {
            webView.goBack()
        }
    }

    private inner class AuthenticationWebChromeClient : WebChromeClient()
    private inner class AuthenticationWebViewClient : WebViewClient() {
        internal var setup: AuthenticationActivitySetup? = null

        /**
         * Returning true stops the WebView from loading the URL; returning false lets it load
         * normally.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            //If the redirect URL (with callback in it) is detected, throw the url into a uri so we can
            //get some info from it.
            if (url.contains(callback)) {
                // An error in either the query or the fragment counts as a failed sign-in.
                val uri = Uri.parse(url)

                //If there was no 'error' query parameter or fragment, then the redirect was successful
                if (uri.getQueryParameter("error") == null &&
                    uri.fragment?.startsWith("error") != true) {

                    //Check if the url contains a '#', this means that Auth0 sent through some info
                    //regarding the session. We need the jsonwebtoken and access token
                    if (url.contains("#")) {
                        val urlSplit = url.split("#".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        //urlSplit[1] now contains the access/jsonwebtoken details.
                        val authDetailsSplit = urlSplit[1].split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                        //the id_token entry contains the jsonwebtoken (none when only a token is asked for)
                        //Goes {key=value} so we want what follows the '='
                        val jsonWebToken = authDetailsSplit.firstOrNull { it.startsWith("id_token=") } ?: ""

                        //the access_token entry contains the access token, it looks like access_token=
                        //Again we want to get the 1 array index
                        val accessToken = authDetailsSplit.first { it.startsWith("access_token=") }

                        val returnIntent = Intent()
                        val authResult: AuthenticationActivityResult =
                            AuthenticationActivityResult()
                        // Takes the text between the first and second "=", giving "abc" in the
                        // example; the id token instead keeps all text after the first "=", and
                        // stays empty when no id_token entry was found.
                        authResult.accessToken = accessToken.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                        authResult.jsonWebToken = jsonWebToken.substringAfter("=")
                        returnIntent.putExtra(AUTHENTICATION_RESULT, authResult)
                        // The result is set before performSSOAuth runs, and that call receives the
                        // whole "access_token=abc" entry rather than the value alone.
                        activity?.setResult(Activity.RESULT_OK, returnIntent)

                        //Looks like OAuth was successful so tell the app to go ahead with trying to
                        //sign in
                        (activity as BaseActivity).loginController.performSSOAuth(accessToken)
                    } else {
                        // A callback URL without "#" carries no tokens and is left for the WebView
                        // to load.
                        return false
                    }
                } else {
                    //Looks like the redirect happened but auth was not successful
                    activity?.setResult(Auth0Activity.ACCESS_DENIED)
                }

                // Both the token path and the error path, which sets ACCESS_DENIED as the result
                // code, consume the callback, so its page is never shown.
                return true
            }
            return false
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)

            view ?: return
            // Back handling stays enabled only while the WebView has history; otherwise a back
            // press falls through to the dispatcher's other callbacks or the activity default.
            backPressedCallback?.isEnabled = view.canGoBack()
        }
    }

    companion object {
        /**
         * Intent extra key for the AuthenticationActivityResult that shouldOverrideUrlLoading
         * sets.
         */
        val AUTHENTICATION_RESULT = "AUTHENTICATION_RESULT"
        protected val TAG: String = Auth0Fragment::class.java.getSimpleName()
    }
}
