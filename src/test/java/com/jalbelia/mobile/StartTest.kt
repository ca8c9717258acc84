/*
 * Robolectric tests of MainActivity start-up: the first URL depends on whether a company origin is
 * saved, the WebView client serves the bundled setup page, and back walks WebView history before
 * finishing.
 */
package com.jalbelia.mobile

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun noSavedCompanyOpensSetupPageAndSavedOneItsLoginPage() {
        val activity = startActivity()
        assertEquals(LocalPagePolicy.SETUP_URL, activity.loadedUrl)
        // The local page ships in the assets and the activity's client serves it.
        val page = shadowOf(activity.webView).webViewClient.shouldInterceptRequest(activity.webView, get(LocalPagePolicy.SETUP_URL))
        assertTrue(page!!.data.readBytes().decodeToString().contains("connectCompany"))
        saveCompany("https://acme.tenant-cloud.example")
        // A saved origin makes a new launch load its login path instead.
        assertEquals("https://acme.tenant-cloud.example/__stargo/login", startActivity().loadedUrl)
    }

    @Test
    fun backGoesBackInHistoryElseLeaves() {
        val activity = startActivity()
        shadowOf(activity.webView).pushEntryToHistory(LocalPagePolicy.SETUP_URL)
        shadowOf(activity.webView).pushEntryToHistory(LocalPagePolicy.OFFLINE_URL)
        // Two history entries let the WebView go back, so this press calls goBack and keeps the
        // activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        // With nothing left to go back to, this press finishes the activity.
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
