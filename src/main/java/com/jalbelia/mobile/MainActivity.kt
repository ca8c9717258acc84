/*
 * Hosts a single WebView that moves between bundled asset pages (setup and offline) and one saved
 * company's site, and keeps the company choice and a recent list in shared preferences. onCreate
 * wires the WebView: requests under the asset prefix are served from the app's assets, navigation
 * CompanyPolicy refuses is blocked, each finished page gets a script injected, and a failed
 * top-level load switches to the offline page. Two web message listeners take JSON from pages: the
 * setup channel acts on commands from the local pages, and the credential bridge hands load and
 * save requests to a queue whose work goes through a task runner built on a single-thread
 * executor. Every page start bumps a generation counter that canReplyCredentialBridge compares
 * against, and a microphone request waiting on the system dialog is held in one field until the
 * permission result arrives.
 */
package com.jalbelia.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.Executor
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The app's one screen: a WebView that shows the local setup and offline pages and the company's
 * workspace, joined to the setup channel and the remember-me credential bridge.
 */
class MainActivity : Activity() {
    /**
     * Created in onCreate; every client callback and listener works on this one instance, and
     * canReplyCredentialBridge rejects any other view.
     */
    lateinit var webView: WebView
    private lateinit var prefs: SharedPreferences
    private lateinit var tasks: ActivityTaskRunner
    private lateinit var credentialQueue: AndroidCredentialQueue
    private var allowDevHttp = false
    // Goes up each time a page starts loading, so credential replies meant for an older page are dropped.
    private var bridgeGeneration = 0L
    /**
     * Last top-level URL that failed to load; retryConnection reloads it, and while it is null
     * retry opens the login or setup page instead.
     */
    private var failedUrl: String? = null
    /**
     * Error text handed to the offline page through pageState; it starts empty and keeps the most
     * recent error.
     */
    private var offlineReason = ""
    /**
     * Only one web microphone request is held while the system dialog is open; a newer request
     * overwrites the field.
     */
    private var pendingPermission: PermissionRequest? = null
    /**
     * Read and reset by doUpdateVisitedHistory, so setting it affects exactly the next history
     * update.
     */
    internal var clearHistoryOnNextPage = false

    /**
     * Read from prefs on every access, so a newly connected company governs the very next
     * navigation and permission check.
     */
    private val savedCompany: String?
        get() = prefs.getString(KEY_SAVED_COMPANY, null)

    /**
     * Handles JSON commands such as {"id":…,"action":…,"value":…} from the local pages; only
     * connectCompany replies, echoing the id so the page can match the answer.
     */
    internal val setupChannel = WebViewCompat.WebMessageListener { view, message, sourceOrigin, isMainFrame, reply ->
        if (!LocalPagePolicy.allowsMessage(sourceOrigin.toString(), view.url, isMainFrame)) return@WebMessageListener
        // Null data or text that is not a JSON object is dropped without a reply.
        val request = parseMessage(message.data) ?: return@WebMessageListener
        // A missing action reads as an empty string and matches no branch. removeRecentCompany
        // drops entries ignoring case and sends no reply; retryConnection reloads failedUrl, or
        // the login page when nothing failed.
        when (request.optString("action")) {
            "connectCompany" -> {
                // allowDevHttp decides whether plain http origins pass normalization.
                val result = CompanyPolicy.normalizeCompanyInput(request.optString("value"), allowDevHttp)
                val answer = if (result.ok) JSONObject().put("ok", true).put("origin", result.origin)
                else JSONObject().put("ok", false).put("error", result.error)
                // The reply is posted before connect starts the new load.
                reply.postMessage(JSONObject().put("id", request.optString("id")).put("result", answer).toString())
                // An error reply leaves prefs and the current page unchanged.
                if (result.ok) connect(result)
            }
            "removeRecentCompany" -> saveRecentCompanies(
                recentCompanies().filterNot { it.equals(request.optString("value"), ignoreCase = true) })
            "switchCompany" -> confirm("切换到其他企业？", SwitchCompanyConfirmed(this, savedCompany.orEmpty()))
            "signOut" -> confirm("确定退出登录？", SignOutConfirmed(this))
            "retryConnection" -> failedUrl?.let { webView.loadUrl(it) } ?: navigateToLoginPage()
            "checkForUpdates" -> checkForUpdates()
        }
    }

    /**
     * Serves load and save requests from whatever page is showing; a sender that maps to no
     * allowed origin gets no answer at all.
     */
    internal val credentialBridge = WebViewCompat.WebMessageListener { view, message, sourceOrigin, isMainFrame, reply ->
        val allowedOrigin = credentialOrigin(sourceOrigin, view, isMainFrame) ?: return@WebMessageListener
        val payload = parseMessage(message.data) ?: return@WebMessageListener
        // Captured now, before the queued work runs, so the reply object can tell whether a page
        // started in between.
        val generation = bridgeGeneration
        // Any other action, or none, gets no reply.
        when (payload.optString("action")) {
            "load" -> credentialQueue.read(allowedOrigin,
                CredentialReplyRestored(this, reply, generation, allowedOrigin, sourceOrigin, view, isMainFrame))
            "save" -> credentialQueue.save(allowedOrigin, payload,
                CredentialSaveResultReply(this, reply, payload, generation, allowedOrigin, sourceOrigin, view, isMainFrame))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Company choice and the recent list use the "stargo" file, while credentials use a
        // separate "stargo_credentials" file.
        prefs = getSharedPreferences("stargo", MODE_PRIVATE)
        // Bitwise check of the debuggable flag in the manifest-derived application info.
        allowDevHttp = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // onDestroy closes this runner; CredentialRulesTest shows a closed runner returning false
        // from execute and not running the task.
        tasks = ActivityTaskRunner(Executors.newSingleThreadExecutor())
        credentialQueue = AndroidCredentialQueue(
            CredentialStoreFactory(getSharedPreferences("stargo_credentials", MODE_PRIVATE)),
            Executor { tasks.execute(it) },
        )
        // Runs before the WebView and its listeners exist, so no bridge request can reach the
        // queue first.
        credentialQueue.initialize()

        // Maps requests under LocalPagePolicy.ASSET_PREFIX on the asset loader's host to files in
        // the app's assets.
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler(LocalPagePolicy.ASSET_PREFIX, WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // The asset loader returns null for URLs outside its paths, and WebView then fetches
            // them normally.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
                assetLoader.shouldInterceptRequest(request.url)

            // Returning true blocks the load; CompanyPagesTest shows subdomains of the saved
            // company and the offline page allowed, while plain http, other hosts and lookalike
            // names are blocked.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                !CompanyPolicy.isCompanyNavigationAllowed(request.url.toString(), savedCompany)

            override fun onPageStarted(view: WebView, url: String?, favicon: android.graphics.Bitmap?) {
                bridgeGeneration++
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                // Clearing here, after the new entry is recorded rather than when the load starts,
                // removes the earlier company pages from Back history; the flag is dropped after
                // one update whether or not it was set.
                if (clearHistoryOnNextPage) view.clearHistory()
                clearHistoryOnNextPage = false
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Local pages get the page state JSON, allowed company pages get the login script
                // for /mobile, and any other URL gets nothing.
                if (LocalPagePolicy.isTrustedPage(url)) {
                    view.evaluateJavascript(LocalPageBridge.build(pageState()), null)
                } else if (CompanyPolicy.isCompanyNavigationAllowed(url, savedCompany)) {
                    view.evaluateJavascript(MobileLoginEnhancer.build("/mobile"), null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Subresource and subframe errors are ignored; LocalPagesTest shows the login page
                // staying loaded after one.
                if (!request.isForMainFrame) return
                // Remembered for retryConnection before the offline page replaces it.
                failedUrl = request.url.toString()
                offlineReason = error.description.toString()
                view.loadUrl(LocalPagePolicy.OFFLINE_URL)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Denied unless the saved company's page asks for audio capture alone; tests show
                // local pages, other origins, an empty list and audio with video all denied.
                if (!CompanyPolicy.isPermissionAllowed(request.resources, request.origin.toString(), savedCompany)) {
                    request.deny()
                } else if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(request.resources)
                } else {
                    pendingPermission = request
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_REQUEST)
                }
            }
        }
        // Without the listener feature neither channel is registered.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            // The setup channel is offered only to the asset origin, while the credential bridge
            // is offered to every origin and relies on credentialOrigin per message.
            WebViewCompat.addWebMessageListener(webView, "StargoSetupChannel", setOf(LocalPagePolicy.ORIGIN), setupChannel)
            WebViewCompat.addWebMessageListener(webView, "StargoCredentialBridge", setOf("*"), credentialBridge)
        }
        setContentView(webView)

        // A valid launch link replaces the default start page; an absent or invalid one falls back
        // to the saved company's login page, or setup.
        if (!openDeepLink(intent.data)) navigateToLoginPage()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Here a bad link only shows a toast and the current page stays.
        openDeepLink(intent.data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != AUDIO_REQUEST) return
        // A result with no pending request, e.g. a repeat delivery, does nothing because the field
        // is cleared first.
        val request = pendingPermission ?: return
        pendingPermission = null
        // An empty grant array, as on cancel, counts as denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) request.grant(request.resources) else request.deny()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // Closed before the WebView is destroyed, so no new credential task is accepted once
        // teardown begins.
        tasks.close()
        webView.destroy()
        super.onDestroy()
    }

    fun navigateToLoginPage() {
        // When normalization yields no login URL, as with no saved company, the setup page opens.
        webView.loadUrl(CompanyPolicy.normalizeCompanyInput(savedCompany, allowDevHttp).loginUrl ?: LocalPagePolicy.SETUP_URL)
    }

    /**
     * Called with values captured when a bridge request arrived: true only while the activity is
     * alive, no page has started since, the same WebView is current and the sender still maps to
     * the same allowed origin; any mismatch means the page it was meant for is gone or changed.
     */
    fun canReplyCredentialBridge(
        generation: Long,
        allowedOrigin: String?,
        sourceOrigin: Uri,
        view: WebView,
        isMainFrame: Boolean
    ): Boolean = !isFinishing && !isDestroyed && generation == bridgeGeneration && view === webView &&
        allowedOrigin != null && allowedOrigin == credentialOrigin(sourceOrigin, view, isMainFrame)

    /**
     * PolicyTest shows canonicalOrigin lowercasing the host and dropping :443, path and query, and
     * giving null for a URL with an empty port after the colon.
     */
    private fun credentialOrigin(sourceOrigin: Uri, view: WebView, isMainFrame: Boolean): String? =
        CredentialOriginPolicy.allowedOrigin(
            sourceOrigin.toString(), CredentialOriginPolicy.canonicalOrigin(view.url), view.url, isMainFrame)

    /**
     * JSON that is an array rather than an object also throws JSONException and yields null.
     */
    private fun parseMessage(data: String?): JSONObject? =
        try { data?.let(::JSONObject) } catch (_: JSONException) { null }

    private fun openDeepLink(data: Uri?): Boolean {
        data ?: return false
        val result = CompanyPolicy.parseDeepLink(data.toString(), allowDevHttp)
        // An invalid link shows its error as a toast and does not navigate.
        if (result.ok) connect(result) else Toast.makeText(this, result.error, Toast.LENGTH_LONG).show()
        return result.ok
    }

    /** Saves the company, puts it first among the recent ones and opens its login page. */
    private fun connect(result: PolicyResult) {
        // An ok result without an origin changes nothing.
        val origin = result.origin ?: return
        prefs.edit().putString(KEY_SAVED_COMPANY, origin).apply()
        // Moves the origin to the front and removes any case-insensitive duplicate, e.g. [globex,
        // acme] after connecting GLOBEX becomes [globex, acme] with the new spelling first.
        saveRecentCompanies(listOf(origin) + recentCompanies().filterNot { it.equals(origin, ignoreCase = true) })
        // Prefs are already written when loginUrl is null, in which case nothing loads.
        webView.loadUrl(result.loginUrl ?: return)
    }

    private fun recentCompanies(): List<String> {
        // A missing key reads as an empty list.
        val stored = JSONArray(prefs.getString(KEY_RECENT_COMPANIES, null) ?: "[]")
        return List(stored.length()) { stored.getString(it) }
    }

    private fun saveRecentCompanies(origins: List<String>) {
        prefs.edit().putString(KEY_RECENT_COMPANIES, JSONArray(origins).toString()).apply()
    }

    /**
     * Built fresh for each finished local page; lastCompany is the head of the recent list, or
     * empty when the list is empty.
     */
    private fun pageState(): String {
        val recent = recentCompanies()
        return JSONObject()
            .put("savedCompany", savedCompany.orEmpty())
            .put("lastCompany", recent.firstOrNull().orEmpty())
            .put("recentCompanies", JSONArray(recent))
            .put("offlineReason", offlineReason)
            .put("workspaceMode", "mobile")
            .put("appVersion", packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
            .toString()
    }

    /**
     * The action runs only from the positive button; the negative button just closes the dialog.
     */
    private fun confirm(message: String, action: () -> Unit) {
        AlertDialog.Builder(this, R.style.ThemeOverlay_JalbeLia_AlertDialog)
            .setMessage(message)
            .setPositiveButton("确定") { _, _ -> action() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun checkForUpdates() {
        try {
            // Opens the store's details page for this package; with no app to handle market: URIs
            // a toast is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "未找到可打开应用商店的应用。", Toast.LENGTH_LONG).show()
        }
    }

    private companion object {
        /**
         * LocalPagesTest reads "saved_company" from the "stargo" file directly, so renaming the
         * key breaks it.
         */
        private const val KEY_SAVED_COMPANY = "saved_company"
        private const val KEY_RECENT_COMPANIES = "recent_companies"
        /**
         * onRequestPermissionsResult ignores every other code; CompanyPagesTest passes 1 directly.
         */
        private const val AUDIO_REQUEST = 1
    }
}
