/*
 * Robolectric tests of how MainActivity treats the saved company's pages: which navigations are
 * allowed, when the microphone is granted, how the remember-me bridge saves, restores and clears
 * an account, and when bridge replies are withheld. setUp saves the acme origin before each test,
 * so every activity starts on that company's login page. Request is a PermissionRequest whose
 * grant and deny only record a word for the test to check.
 */
package com.jalbelia.mobile

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.PermissionRequest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompanyPagesTest {
    private val acme = "https://acme.tenant-cloud.example"
    private val login = "$acme/__stargo/login"

    @Before
    fun setUp() {
        installKeyStore()
        // With a company saved, startActivity lands on $acme/__stargo/login rather than the setup
        // page.
        saveCompany(acme)
    }

    /**
     * Sends from the acme origin as the main frame and returns the reply once awaitReply has run.
     */
    private fun MainActivity.credentials(message: JSONObject): RecordingReply =
        post(credentialBridge, message, acme).also { awaitReply(it) }

    private fun save(username: String, password: String, remember: Boolean) = JSONObject()
        .put("action", "save").put("requestId", 7).put("username", username).put("password", password).put("remember", remember)

    @Test
    fun onlyCompanyPagesAndTrustedLocalPagesLoad() {
        val activity = startActivity()
        val client = shadowOf(activity.webView).webViewClient
        // A deeper subdomain of the saved company and the offline page must pass.
        for (url in listOf("$acme/app", "https://sso.acme.tenant-cloud.example/", LocalPagePolicy.OFFLINE_URL)) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, get(url)))
        }
        // Plain http of the same host and a host that only ends with the company label must be
        // blocked.
        for (url in listOf("https://evil.example/", "http://acme.tenant-cloud.example/", "https://evilacme.tenant-cloud.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, get(url)))
        }
    }

    @Test
    fun microphoneOnlyForCompanyPages() {
        val activity = startActivity()
        val chrome = shadowOf(activity.webView).webChromeClient
        // The app holds no RECORD_AUDIO yet, so the request waits and the system dialog asks for
        // exactly that permission.
        val audio = Request(acme, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        chrome.onPermissionRequest(audio)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Request code 1 matches AUDIO_REQUEST, so the granted result answers the held request.
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", audio.answer)

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val video = Request(acme, PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val foreign = Request("https://evil.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        val again = Request(acme, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // With the permission held, answers come at once: audio with video and audio from another
        // origin are denied, plain audio from the company is granted.
        listOf(video, foreign, again).forEach(chrome::onPermissionRequest)
        assertEquals(listOf("denied", "denied", "granted"), listOf(video, foreign, again).map { it.answer })
    }

    @Test
    fun loginPageRemembersTheAccount() {
        val activity = startActivity()
        // Finishing the company login page injects the login script built for /mobile.
        assertEquals(login, activity.loadedUrl)
        shadowOf(activity.webView).webViewClient.onPageFinished(activity.webView, login)
        assertEquals(MobileLoginEnhancer.build("/mobile"), shadowOf(activity.webView).lastEvaluatedJavascript)

        // The username is stored trimmed of surrounding spaces, as the restore below shows
        // "alice".
        val saved = activity.credentials(save(" alice ", "s3cret", true)).messages.single()
        // The save result echoes requestId 7 so the page can match it.
        assertEquals("{\"action\":\"saveResult\",\"requestId\":7,\"ok\":true}", saved.toString())
        val restored = activity.credentials(JSONObject().put("action", "load")).messages.single()
        assertEquals("alice", restored.getString("username"))
        assertEquals("s3cret", restored.getString("password"))
        assertTrue(restored.getBoolean("remember"))

        // Empty fields with remember off clear the entry, and a later load returns an empty
        // username and remember false.
        assertTrue(activity.credentials(save("", "", false)).messages.single().getBoolean("ok"))
        val cleared = activity.credentials(JSONObject().put("action", "load")).messages.single()
        assertEquals("", cleared.getString("username"))
        assertFalse(cleared.getBoolean("remember"))

        // Remember with an empty password is refused: ok is false and a toast with the error is
        // shown.
        assertFalse(activity.credentials(save("alice", "", true)).messages.single().getBoolean("ok"))
        assertEquals("无法安全保存或清除账号密码，请重试。当前不再回填，你仍可继续登录。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun replyForAnOlderPageIsDropped() {
        val activity = startActivity()
        // Posted under the current generation but not awaited; the page start that follows bumps
        // the generation, so this reply is dropped.
        val stale = activity.post(activity.credentialBridge, JSONObject().put("action", "load"), acme)
        shadowOf(activity.webView).webViewClient.onPageStarted(activity.webView, login, null)
        // Sent after the page start, so its generation matches and it gets exactly one message.
        val current = activity.credentials(JSONObject().put("action", "load"))
        assertEquals(1, current.messages.size)
        assertTrue(stale.messages.isEmpty())
        // Nor does a page in a frame or on another origin get an answer.
        val fromFrame = activity.post(activity.credentialBridge, JSONObject().put("action", "load"), acme, false)
        val foreign = activity.post(activity.credentialBridge, JSONObject().put("action", "load"), "https://evil.example")
        assertTrue(fromFrame.messages.isEmpty() && foreign.messages.isEmpty())
    }

    private class Request(private val origin: String, private vararg val wanted: String) : PermissionRequest() {
        var answer = ""
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = arrayOf(*wanted)
        override fun grant(resources: Array<out String>) {
            answer = "granted"
        }
        override fun deny() {
            answer = "denied"
        }
    }
}
