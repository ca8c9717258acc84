/*
 * Delivers restored credentials back to the web page. The callback switches to the UI thread,
 * rechecks through the activity that a bridge reply is still allowed, and then posts the JSON as
 * text.
 */
package com.jalbelia.mobile

import android.net.Uri
import android.webkit.WebView

import androidx.webkit.JavaScriptReplyProxy

import org.json.JSONObject

internal class CredentialReplyRestored(
    private val activity: MainActivity,
    private val reply: JavaScriptReplyProxy,
    private val generation: Long,
    private val allowedOrigin: String?,
    private val sourceOrigin: Uri,
    private val view: WebView,
    private val isMainFrame: Boolean
) : (JSONObject) -> Unit {
    override fun invoke(restored: JSONObject) {
        activity.runOnUiThread {
            // The check runs when the result arrives, not when it was requested. If it fails, the
            // restored data is silently dropped.
            if (activity.canReplyCredentialBridge(generation, allowedOrigin, sourceOrigin, view, isMainFrame)) {
                reply.postMessage(restored.toString())
            }
        }
    }
}
