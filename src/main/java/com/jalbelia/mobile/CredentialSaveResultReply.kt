/*
 * Reports the outcome of a credential save back to the page. On the UI thread it shows a long
 * toast when saving failed. It then posts a saveResult message with the outcome, if the bridge may
 * still reply.
 */
package com.jalbelia.mobile

import android.net.Uri
import android.webkit.WebView
import android.widget.Toast

import androidx.webkit.JavaScriptReplyProxy

import org.json.JSONObject

internal class CredentialSaveResultReply(
    private val activity: MainActivity,
    private val reply: JavaScriptReplyProxy,
    private val payload: JSONObject,
    private val generation: Long,
    private val allowedOrigin: String?,
    private val sourceOrigin: Uri,
    private val view: WebView,
    private val isMainFrame: Boolean
) : (Boolean) -> Unit {
    override fun invoke(saved: Boolean) {
        activity.runOnUiThread {
            // Once the activity is finishing or destroyed, neither the toast nor the reply is
            // sent.
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            if (!saved) Toast.makeText(
                activity, "无法安全保存或清除账号密码，请重试。当前不再回填，你仍可继续登录。",
                Toast.LENGTH_LONG
            ).show()
            if (activity.canReplyCredentialBridge(generation, allowedOrigin, sourceOrigin, view, isMainFrame)) {
                // requestId is copied from the request. opt gives null when the key is absent, and
                // org.json drops a null value, so the reply then has no requestId key, which the
                // page script accepts.
                reply.postMessage(JSONObject()
                    .put("action", "saveResult")
                    .put("requestId", payload.opt("requestId"))
                    .put("ok", saved)
                    .toString())
            }
        }
    }
}
