/*
 * Turns a company address, typed by a user or carried in a deep link, into a normalized origin,
 * host and login URL. It also decides which navigations and WebView permission requests belong to
 * that company. normalizeCompanyInput does the core work: parseDeepLink pulls an address out of a
 * link and passes it there, and isCompanyNavigationAllowed normalizes the stored company origin
 * again on every call, which isPermissionAllowed relies on. Each check returns early, so the first
 * rule that fails decides the result. The object holds no mutable state.
 */
package com.jalbelia.mobile

import java.net.URI

object CompanyPolicy {
    const val DEFAULT_CLOUD_DOMAIN = "tenant-cloud.example"
    /**
     * Appended to the normalized origin to build the login URL returned in a successful
     * PolicyResult.
     */
    const val LOGIN_PATH = "/__stargo/login"
    const val ASSET_PREFIX = "https://appassets.androidplatform.net/assets/"
    const val DEEP_LINK_SCHEME = "stargo"
    const val RESOURCE_AUDIO_CAPTURE = "android.webkit.resource.AUDIO_CAPTURE"
    const val RESOURCE_VIDEO_CAPTURE = "android.webkit.resource.VIDEO_CAPTURE"

    /**
     * One DNS label of 1 to 63 lowercase letters, digits or hyphens, which cannot start or end
     * with a hyphen.
     */
    private val SLUG_REGEX = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
    private val LABEL_REGEX = Regex("^[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?$")
    private val IPV4_REGEX = Regex("^\\d+(?:\\.\\d+){3}$")

    @JvmStatic
    @JvmOverloads
    fun normalizeCompanyInput(raw: String?, allowDevHttp: Boolean = false): PolicyResult {
        // Null, blank and all-whitespace input all collapse to the empty string and fail the first
        // check.
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) {
            return PolicyResult(false, error = "请输入企业地址。")
        }
        // Inner whitespace and control characters are refused, not stripped.
        if (value.any { it.isWhitespace() || it.isISOControl() }) {
            return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        }
        // An '@' would make the text before it URI user info instead of the host.
        if (value.contains("@") || value.contains("\\")) {
            return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        }

        val lower = value.lowercase()

        if (lower.startsWith("http://")) {
            if (!allowDevHttp) return PolicyResult(false, error = "只支持 https:// 开头的安全地址。")
        } else if (lower.contains("://") && !lower.startsWith("https://")) {
            return PolicyResult(false, error = "只支持 https:// 开头的安全地址。")
        } else if (!lower.contains("://") && lower.contains(":") &&
            !lower.startsWith("localhost:") &&
            !lower.startsWith("127.0.0.1:") &&
            !lower.startsWith("10.0.2.2:")
        ) {
            // Reject inputs such as "javascript:..." that carry a non-web scheme without "://"
            val forbiddenScheme = lower.substringBefore(":")
            val dangerousSchemes = setOf("javascript", "file", "data", "vbscript", "ftp", "ws", "wss", "intent", "content")
            if (forbiddenScheme in dangerousSchemes) {
                return PolicyResult(false, error = "只支持 https:// 开头的安全地址。")
            }
        }

        val candidate = when {
            lower.startsWith("https://") -> value
            lower.startsWith("http://") -> value
            !value.contains(".") && !value.contains("/") && !value.contains("?") && !value.contains("#") && !value.contains(":") -> {
                if (allowDevHttp && lower == "localhost") "http://localhost"
                else {
                    if (!SLUG_REGEX.matches(lower)) return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
                    "https://$lower.$DEFAULT_CLOUD_DOMAIN"
                }
            }
            allowDevHttp && (lower.startsWith("localhost:") || lower.startsWith("127.0.0.1:") || lower.startsWith("10.0.2.2:")) -> "http://$value"
            else -> "https://$value"
        }

        if (LocalPagePolicy.isAssetUrl(candidate)) {
            return PolicyResult(false, error = "请输入企业服务器地址，不能使用应用内部地址。")
        }

        val uri = try { URI(candidate) } catch (_: Exception) { return PolicyResult(false, error = "企业地址格式不正确，请重新输入。") }
        val scheme = uri.scheme?.lowercase() ?: return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        if (uri.rawUserInfo != null || uri.rawAuthority?.contains("@") == true) {
            return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        }
        val host = uri.host?.lowercase() ?: return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        val isLocalHost = host == "localhost" || host == "127.0.0.1" || host == "10.0.2.2"
        when (scheme) {
            "https" -> Unit
            "http" -> if (!allowDevHttp || !isLocalHost) return PolicyResult(false, error = "只支持 https:// 开头的安全地址。")
            else -> return PolicyResult(false, error = "只支持 https:// 开头的安全地址。")
        }
        val rawPath = uri.rawPath ?: ""
        if (rawPath.isNotEmpty() && rawPath != "/") {
            return PolicyResult(false, error = "请只填写企业域名或标识，不要包含具体路径。")
        }
        if (uri.rawQuery != null || uri.rawFragment != null) {
            return PolicyResult(false, error = "请只填写企业域名或标识，不要包含参数。")
        }
        if (!isLocalHost && !isValidPublicHostname(host)) {
            return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        }
        val port = uri.port
        val defaultPort = if (scheme == "https") 443 else 80
        val authority = if (port == -1 || port == defaultPort) host else "$host:$port"
        val origin = "$scheme://$authority"
        return PolicyResult(true, origin, host, "$origin$LOGIN_PATH")
    }

    @JvmStatic
    fun isValidPublicHostname(host: String): Boolean {
        // Rejects empty labels, bracketed IPv6 literals and any host that still carries a colon.
        if (host.isEmpty() || host.length > 253 || host.startsWith(".") || host.endsWith(".") || host.contains("..") || host.contains("[") || host.contains("]") || host.contains(":")) {
            return false
        }
        if (IPV4_REGEX.matches(host)) return false
        val labels = host.split(".")
        // At least two labels are required, so "intranet" fails.
        if (labels.size < 2) return false
        if (!labels.all { LABEL_REGEX.matches(it) }) return false
        val tld = labels.last()
        // The last label needs two or more characters including a non-digit, so "acme.c" and
        // "acme.123" both fail.
        return tld.length >= 2 && tld.any { !it.isDigit() }
    }

    @JvmStatic
    fun isCompanyNavigationAllowed(targetUrl: String?, companyOrigin: String?): Boolean {
        val target = targetUrl?.trim().orEmpty()
        if (target.isEmpty()) return false
        // The trusted-page check runs before the asset check, so a URL matching both is allowed.
        if (LocalPagePolicy.isTrustedPage(target)) return true
        if (LocalPagePolicy.isAssetUrl(target)) return false

        // Dev mode is always on here, so a stored local http origin still normalizes. An invalid
        // stored origin gives a null host and blocks every target not allowed above.
        val activeCompany = normalizeCompanyInput(companyOrigin, allowDevHttp = true)
        val companyHost = activeCompany.host ?: return false
        val companyOriginValue = activeCompany.origin ?: return false
        val companyScheme = companyOriginValue.substringBefore("://")

        val targetUri = try { URI(target) } catch (_: Exception) { return false }
        if (targetUri.rawUserInfo != null || targetUri.rawAuthority?.contains("@") == true) return false
        val scheme = targetUri.scheme?.lowercase() ?: return false
        // Any https target passes the scheme check, while http passes only when the company origin
        // itself uses http.
        val allowedScheme = scheme == "https" || (companyScheme == "http" && scheme == "http")
        if (!allowedScheme) return false
        val host = targetUri.host?.lowercase() ?: return false
        // With company host acme.com, app.acme.com passes but notacme.com does not, because the
        // suffix includes the dot.
        return host == companyHost || host.endsWith(".$companyHost")
    }

    @JvmStatic
    fun isPermissionAllowed(resources: Array<String>?, originUrl: String?, companyOrigin: String?): Boolean {
        if (resources.isNullOrEmpty() || originUrl.isNullOrBlank()) return false
        val origin = originUrl.trim()
        if (origin.startsWith("file:", ignoreCase = true)) return false
        if (LocalPagePolicy.isAssetUrl(origin)) return false
        if (!isCompanyNavigationAllowed(origin, companyOrigin)) return false
        // Every requested resource must be audio capture, so a request that also asks for video
        // capture is refused as a whole.
        return resources.all { it == RESOURCE_AUDIO_CAPTURE }
    }

    @JvmStatic
    @JvmOverloads
    fun parseDeepLink(rawUrl: String?, allowDevHttp: Boolean = false): PolicyResult {
        val raw = rawUrl?.trim().orEmpty()
        // Links longer than 500 characters, or with whitespace or control characters, are refused
        // before parsing.
        if (raw.isEmpty() || raw.length > 500 || raw.any { it.isWhitespace() || it.isISOControl() }) {
            return PolicyResult(false, error = "无效的启动链接。")
        }
        val uri = try { URI(raw) } catch (_: Exception) { return PolicyResult(false, error = "无效的启动链接。") }
        val scheme = uri.scheme?.lowercase()
        if (scheme != DEEP_LINK_SCHEME) return PolicyResult(false, error = "不支持的协议链接。")
        if (uri.rawUserInfo != null || uri.rawAuthority?.contains("@") == true) {
            return PolicyResult(false, error = "企业地址格式不正确，请重新输入。")
        }

        // First occurrence of each (case-insensitive) key wins; empty values are ignored
        val params = linkedMapOf<String, String>()
        val rawQuery = uri.rawQuery.orEmpty()
        if (rawQuery.isNotEmpty()) {
            rawQuery.split("&").forEach { pair ->
                val separator = pair.indexOf("=")
                // Pairs without '=' or with an empty key are skipped.
                if (separator <= 0) return@forEach
                // Keys are lowercased after decoding, so COMPANY and company count as the same
                // key. URLDecoder also turns '+' into a space.
                val key = java.net.URLDecoder.decode(pair.substring(0, separator), "UTF-8").lowercase()
                val value = java.net.URLDecoder.decode(pair.substring(separator + 1), "UTF-8").trim()
                if (value.isNotEmpty() && key !in params) params[key] = value
            }
        }

        // Query parameters take precedence over the link's host or path
        var address = params["company"] ?: params["address"] ?: params["server"] ?: params["host"]
        val host = uri.host?.lowercase().orEmpty()
        val path = uri.path.orEmpty().trim('/')
        if (address.isNullOrBlank()) {
            address = when {
                host == "connect" || host == "open" || host == "login" -> path
                host.isNotEmpty() -> if (uri.port != -1) "$host:${uri.port}" else host
                path.isNotEmpty() -> path
                else -> ""
            }
        }
        if (address.isNullOrBlank()) return PolicyResult(false, error = "请输入企业地址。")
        // The extracted address goes through the same checks as typed input, with the same
        // dev-mode flag.
        return normalizeCompanyInput(address, allowDevHttp)
    }
}
