/*
 * Checks the web screens that carry signed user data: forum single sign-on, the chatbot and the
 * learner portal. A test-local HMAC-SHA256 helper recomputes each expected signature, and loaded
 * reads the URL the current screen's WebView last loaded. The forum flow is driven by calling the
 * WebViewClient's shouldOverrideUrlLoading with a provider URL, as the forum page would navigate.
 */
package com.obvotec.agylia.agylia.HomeActivity.ViewContentFragment

import android.net.Uri
import android.util.Base64
import android.webkit.WebSettings
import android.webkit.WebView
import com.obvotec.agylia.agylia.ChatBotActivity
import com.obvotec.agylia.agylia.HomeActivity.HomeActivity
import com.obvotec.agylia.agylia.LearnerPortalActivity
import com.obvotec.agylia.agylia.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.device.Phone
import java.net.URLEncoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class WebPagesTest {
    @get:Rule val phone = Phone()
    /**
     * The key expected to sign forum payloads and portal URLs; it must match the scope's key that
     * the app signs with.
     */
    private val apiKey = "5f0c2a9e-demo-key"

    private fun hmac(key: String, data: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        // Lowercase hex, two digits per byte, so a SHA-256 MAC gives 64 characters.
        return mac.doFinal(data.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Screens name their WebView either webview or webView, so both ids are tried.
     */
    private fun loaded(): String? = shadowOf(phone.current!!.findViewById<WebView>(R.id.webview) ?: phone.current!!.findViewById<WebView>(R.id.webView)).lastLoadedUrl

    @Test fun forumSignsOnChatBotAndPortalGetSignedUrls() {
        phone.launch()
        assertTrue(phone.waitFor(60.0) { phone.current is HomeActivity && phone.screen().contains("Create an account") })
        (phone.current as HomeActivity).controller.performAction("forum://community?loc=https://forum.example/")
        // Signed out, a forum action only shows a warning toast and does not open the forum.
        assertEquals(phone.app.getString(R.string.unauthed_forum_warning), ShadowToast.getTextOfLatestToast())
        assertTrue(!phone.screen().contains("ForumFragment"))

        val home = phone.startSignedIn("alice")
        home.controller.performAction("forum://community?loc=https://forum.example/")
        assertTrue(phone.waitFor { phone.screen().contains("fragment ForumFragment") })
        assertEquals("https://forum.example/", loaded())
        // the forum sends the page to the app's sign-on with a payload signed with the scope's key
        val web = home.findViewById<WebView>(R.id.webview)
        // The payload is Base64 with no line breaks, as line breaks would be split by URL
        // encoding; it carries a nonce and the URL to return to.
        val payload = Base64.encodeToString("nonce=n42&return_sso_url=https%3A%2F%2Fforum.example%2Fsession%2Fsso_login".toByteArray(), Base64.NO_WRAP)
        fun provider(sig: String) = "https://forum.example/session/sso_provider?sso=${URLEncoder.encode(payload, "UTF-8")}&sig=$sig"
        // the app loads the signed reply in place of the provider page
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, provider(hmac(apiKey, payload))))
        val back = Uri.parse(loaded())
        assertEquals("https://forum.example/session/sso_login", back.toString().substringBefore('?'))
        val sso = back.getQueryParameter("sso")!!
        assertEquals(hmac(apiKey, sso), back.getQueryParameter("sig"))
        // The reply keeps the incoming nonce and adds the signed-in user's id, name and email,
        // URL-encoded inside the Base64 payload.
        assertEquals("nonce=n42&external_id=L1001&name=alice&userid=alice&email=alice%40agylia-demo.example", String(Base64.decode(sso, Base64.DEFAULT)))
        // a payload not signed with the key signs nothing on
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, provider(hmac("other", payload)))
        // With a mismatched signature, loaded() must report no URL after this call.
        assertNull(loaded())
        phone.back()

        home.controller.performAction("chatbot://assistant?key=demo-bot-secret&loc=https://chat.example/bot")
        assertTrue(phone.waitFor { phone.current is ChatBotActivity })
        val bot = "https://chat.example/bot?first_name=Alice&userid=alice"
        // The chatbot URL is signed with the key given in the action's key parameter, over the
        // full URL including its query, and the page must refuse mixed content.
        assertEquals("$bot&signature=${hmac("demo-bot-secret", bot)}", loaded())
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, phone.current!!.findViewById<WebView>(R.id.webview).settings.mixedContentMode)
        phone.back()

        home.controller.performAction("learner-portal://?loc=https://portal.example/")
        assertTrue(phone.waitFor { phone.current is LearnerPortalActivity })
        val portal = "https://portal.example/?userid=alice&host=agylia-demo"
        assertEquals("$portal&signature=${hmac(apiKey, portal)}", loaded())
    }
}
