package com.jalbelia.mobile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.security.Security
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Collects what the app posts back to a page. */
class RecordingReply : JavaScriptReplyProxy() {
    val messages = mutableListOf<JSONObject>()
    override fun postMessage(message: String) {
        messages += JSONObject(message)
    }
    override fun postMessage(message: ByteArray) = throw UnsupportedOperationException()
}

/** Security is JVM-wide, each sandbox has its own classes: replace a copy left by another sandbox. */
fun installKeyStore() {
    Security.removeProvider("AndroidKeyStore")
    Security.addProvider(AndroidKeyStoreProvider())
}

fun saveCompany(origin: String) {
    RuntimeEnvironment.getApplication().getSharedPreferences("stargo", Context.MODE_PRIVATE)
        .edit().putString("saved_company", origin).commit()
}

fun launch(link: String? = null): ActivityController<MainActivity> {
    val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
    if (link != null) intent.data = Uri.parse(link)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

fun startActivity(link: String? = null): MainActivity = launch(link).get()

val MainActivity.loadedUrl: String? get() = shadowOf(webView).lastLoadedUrl

/** Posts a message to a listener as the WebView would, from the page now shown in the main frame. */
fun MainActivity.post(
    listener: androidx.webkit.WebViewCompat.WebMessageListener,
    message: JSONObject,
    sourceOrigin: String,
    isMainFrame: Boolean = true,
): RecordingReply {
    val reply = RecordingReply()
    listener.onPostMessage(webView, WebMessageCompat(message.toString()), Uri.parse(sourceOrigin), isMainFrame, reply)
    return reply
}

fun get(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the credential queue's background work has replied, or 5 s pass. */
fun awaitReply(reply: RecordingReply) {
    val end = System.currentTimeMillis() + 5000
    while (reply.messages.isEmpty() && System.currentTimeMillis() < end) {
        Thread.sleep(5)
        idleMain()
    }
}
