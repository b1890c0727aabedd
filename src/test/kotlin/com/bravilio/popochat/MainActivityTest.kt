/*
 * Checks that MainActivity, once set up, has enabled JavaScript and DOM storage, registered a
 * LocalBridge, and loaded the chat page.
 */
package com.bravilio.popochat

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsThePageWithTheBridge() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val web = activity.findViewById<WebView>(R.id.web)!!
        // The expected address is the value that the chat_url resource resolves to in this build.
        assertEquals("http://localhost:8080/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(shadowOf(web).getJavascriptInterface("LocalBridge") is LocalBridge)
    }
}
