package com.jalbelia.mobile

import android.net.Uri

internal class SwitchCompanyConfirmed(
    private val activity: MainActivity,
    private val previousOrigin: String
) : () -> Unit {
    override fun invoke() {
        // Clears history once the setup page is in it, so Back cannot lead to the previous company's pages.
        activity.clearHistoryOnNextPage = true
        // A non-empty previous origin goes URL-encoded as ?company= so the setup page can offer it
        // again.
        val asset = if (previousOrigin.isNotEmpty()) {
            "${LocalPagePolicy.SETUP_URL}?company=${Uri.encode(previousOrigin)}"
        } else LocalPagePolicy.SETUP_URL
        activity.webView.loadUrl(asset)
    }
}
