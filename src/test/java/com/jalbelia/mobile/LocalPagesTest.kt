/*
 * Robolectric tests of the local setup and offline pages and what their setup channel commands do
 * in MainActivity: connecting a company, refusing bad addresses, ignoring wrong senders, keeping
 * the recent list, confirmation before sign-out and switching, the offline page with retry, the
 * store link and deep links. The setup helper loads the setup page and posts a command with id
 * local-1 from the asset origin. injectedState loads a local page, runs onPageFinished and parses
 * the JSON after "var state =" in the evaluated script.
 */
package com.jalbelia.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocalPagesTest {
    private val acme = "https://acme.tenant-cloud.example"

    private fun MainActivity.setup(action: String, value: String? = null): RecordingReply {
        // Needed because the channel checks the WebView's current URL as well as the sender
        // origin.
        webView.loadUrl(LocalPagePolicy.SETUP_URL)
        return post(setupChannel, JSONObject().put("id", "local-1").put("action", action).put("value", value),
            LocalPagePolicy.ORIGIN)
    }

    /** The state that the bridge script injected after a trusted page finished loading. */
    private fun MainActivity.injectedState(url: String): JSONObject {
        webView.loadUrl(url)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The greedy group runs to the last ';' on that line; a script without the line makes find
        // return null and the test fail.
        return JSONObject(Regex("var state = (.*);").find(script)!!.groupValues[1])
    }

    /**
     * Reads the same file and key MainActivity writes.
     */
    private fun savedCompany(activity: MainActivity) =
        activity.getSharedPreferences("stargo", 0).getString("saved_company", null)

    @Test
    fun connectSavesCompanyRepliesAndOpensItsLoginPage() {
        val activity = startActivity()
        // "  ACME " is trimmed and lowercased into the acme origin.
        val reply = activity.setup("connectCompany", "  ACME ")
        assertEquals("local-1", reply.messages.single().getString("id"))
        val result = reply.messages.single().getJSONObject("result")
        assertTrue(result.getBoolean("ok"))
        assertEquals(acme, result.getString("origin"))
        assertEquals(acme, savedCompany(activity))
        assertEquals("$acme/__stargo/login", activity.loadedUrl)
    }

    @Test
    fun connectWithBadAddressRepliesTheErrorAndSavesNothing() {
        val activity = startActivity()
        // An empty value and a value with a path each fail with their own message.
        for ((input, error) in listOf("" to "请输入企业地址。", "https://acme.example/path" to "请只填写企业域名或标识，不要包含具体路径。")) {
            val result = activity.setup("connectCompany", input).messages.single().getJSONObject("result")
            assertFalse(result.getBoolean("ok"))
            assertEquals(error, result.getString("error"))
        }
        // Nothing is saved and the WebView stays on the setup page the helper loaded.
        assertNull(savedCompany(activity))
        assertEquals(LocalPagePolicy.SETUP_URL, activity.loadedUrl)
    }

    @Test
    fun messagesFromOtherPagesOrFramesAreIgnored() {
        val activity = startActivity()
        // Sent from a subframe of the setup page.
        val fromFrame = activity.post(activity.setupChannel,
            JSONObject().put("id", "local-1").put("action", "connectCompany").put("value", "acme"), LocalPagePolicy.ORIGIN, false)
        // With the company login page now showing, a message from the company origin is ignored as
        // well.
        activity.webView.loadUrl("$acme/__stargo/login")
        val fromCompany = activity.post(activity.setupChannel,
            JSONObject().put("id", "local-2").put("action", "connectCompany").put("value", "evil"), acme)
        assertTrue(fromFrame.messages.isEmpty() && fromCompany.messages.isEmpty())
        assertNull(savedCompany(activity))
    }

    @Test
    fun injectedStateFollowsConnectAndRemove() {
        val activity = startActivity()
        activity.setup("connectCompany", "globex")
        activity.setup("connectCompany", "acme")
        // Connecting globex, acme, then GLOBEX leaves globex saved and first, with the older entry
        // removed ignoring case: [globex, acme].
        activity.setup("connectCompany", "GLOBEX")
        val state = activity.injectedState(LocalPagePolicy.SETUP_URL)
        val globex = "https://globex.tenant-cloud.example"
        assertEquals(globex, state.getString("savedCompany"))
        assertEquals(globex, state.getString("lastCompany"))
        assertEquals(JSONArray(listOf(globex, acme)).toString(), state.getJSONArray("recentCompanies").toString())
        assertEquals("mobile", state.getString("workspaceMode"))
        // appVersion comes from the package's versionName, 1.0.0 here.
        assertEquals("1.0.0", state.getString("appVersion"))

        // Removal ignores case and sends no reply.
        assertTrue(activity.setup("removeRecentCompany", globex.uppercase()).messages.isEmpty())
        val after = activity.injectedState(LocalPagePolicy.SETUP_URL)
        assertEquals(JSONArray(listOf(acme)).toString(), after.getJSONArray("recentCompanies").toString())
        // lastCompany follows the new head of the list; removal leaves savedCompany itself
        // untouched.
        assertEquals(acme, after.getString("lastCompany"))
    }

    @Test
    fun signOutAndSwitchCompanyAskFirst() {
        saveCompany(acme)
        val activity = startActivity()
        activity.setup("signOut")
        // Cancelling leaves the setup page the helper loaded.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertEquals(LocalPagePolicy.SETUP_URL, activity.loadedUrl)
        ShadowAlertDialog.reset()
        activity.setup("signOut")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // Confirming sign-out loads the acme login page.
        assertEquals("$acme/__stargo/login", activity.loadedUrl)

        activity.setup("switchCompany")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleMain()
        // Switching opens the setup page with the current company as an encoded company query.
        val switched = "${LocalPagePolicy.SETUP_URL}?company=${Uri.encode(acme)}"
        assertEquals(switched, activity.loadedUrl)
        // The company page is still current until the setup page is in history: clearing now would keep it.
        assertFalse(shadowOf(activity.webView).wasClearHistoryCalled())
        // The flag takes effect only on the next history update.
        shadowOf(activity.webView).webViewClient.doUpdateVisitedHistory(activity.webView, switched, false)
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled())
    }

    @Test
    fun failedLoadShowsOfflinePageAndRetryLoadsItAgain() {
        saveCompany(acme)
        val activity = startActivity()
        val client = shadowOf(activity.webView).webViewClient
        // A subframe error is ignored, so the login page stays.
        client.onReceivedError(activity.webView, get("$acme/app", mainFrame = false), error("net::ERR_BLOCKED"))
        assertEquals("$acme/__stargo/login", activity.loadedUrl)
        client.onReceivedError(activity.webView, get("$acme/app"), error("net::ERR_INTERNET_DISCONNECTED"))
        assertEquals(LocalPagePolicy.OFFLINE_URL, activity.loadedUrl)
        // The error description reaches the offline page as offlineReason in the injected state.
        assertEquals("net::ERR_INTERNET_DISCONNECTED", activity.injectedState(LocalPagePolicy.OFFLINE_URL).getString("offlineReason"))
        activity.post(activity.setupChannel, JSONObject().put("id", "local-1").put("action", "retryConnection"), LocalPagePolicy.ORIGIN)
        // Retry reloads the URL that actually failed, not the login page.
        assertEquals("$acme/app", activity.loadedUrl)
    }

    @Test
    fun checkForUpdatesOpensTheStorePage() {
        val activity = startActivity()
        activity.setup("checkForUpdates")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The store link carries this app's package name.
        assertEquals("market://details?id=com.jalbelia.mobile", intent.dataString)
    }

    @Test
    fun deepLinksConnectAndBadOnesShowTheirError() {
        val controller = launch("stargo://connect/acme")
        val activity = controller.get()
        assertEquals("$acme/__stargo/login", activity.loadedUrl)
        assertEquals(acme, savedCompany(activity))

        // A link that is not stargo only shows a toast; the saved company stays acme.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://globex.example")))
        assertEquals("不支持的协议链接。", ShadowToast.getTextOfLatestToast())
        assertEquals(acme, savedCompany(activity))
        // A company query naming a full domain is used as given over https.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("stargo://open?company=globex.example")))
        assertEquals("https://globex.example/__stargo/login", activity.loadedUrl)
        assertEquals("https://globex.example", savedCompany(activity))
    }

    private fun error(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = description
    }
}
