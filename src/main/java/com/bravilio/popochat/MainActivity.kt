/*
 * Shows the chat page named by the chat_url string resource in a WebView with JavaScript and DOM
 * storage on, and gives the page's scripts a LocalBridge object under the name LocalBridge.
 */
package com.bravilio.popochat

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val web = findViewById<WebView>(R.id.web)!!
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser app.
        web.webViewClient = WebViewClient()
        web.addJavascriptInterface(LocalBridge(this), "LocalBridge")
        web.loadUrl(getString(R.string.chat_url))
    }
}
