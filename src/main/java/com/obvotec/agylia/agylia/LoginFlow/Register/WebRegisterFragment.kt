/*
 * Full-screen platform DialogFragment that loads the address from its "URL" argument into a
 * WebView. onCreate reads that address, and onViewCreated loads it once the view exists.
 */
package com.obvotec.agylia.agylia.LoginFlow.Register

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.obvotec.agylia.agylia.R

class WebRegisterFragment : DialogFragment(){

        internal lateinit var webView : WebView
        internal var urlToLoad : String? = ""
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // setStyle only takes effect before the dialog is created, so it runs here in
            // onCreate.
            setStyle(DialogFragment.STYLE_NORMAL,R.style.Theme_AppCompat_DayNight_NoActionBar)
            // This throws if no arguments were set, and gives null if the "URL" key is absent.
            urlToLoad = arguments.getString("URL")
        }

        override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.register_submit_layout, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            webView = view.findViewById(R.id.web_view)
            // Loads again on each new view, so recreating the view reloads the page.
            webView.loadUrl(urlToLoad)


        }
    }
