/*
 * Derives canonical HTTPS origins from URLs and decides whether a login page may use stored
 * credentials. parseHttps screens and parses each input, isOriginOnly requires a bare origin, and
 * originOf reduces a URI to scheme, lowercased host and any non-default port, so all comparisons
 * use that canonical form.
 */
package com.jalbelia.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public final class CredentialOriginPolicy {
    private CredentialOriginPolicy() {}

    public static String canonicalOrigin(String url) {
        URI uri = parseHttps(url);
        return uri == null ? null : originOf(uri);
    }

    // Returns the shared origin only when all three URLs are same-origin HTTPS and the login URL is a login page.
    public static String allowedOrigin(String origin, String pageOrigin, String loginUrl, boolean isMainFrame) {
        if (!isMainFrame) {
            return null;
        }
        URI originUri = parseHttps(origin);
        URI pageUri = parseHttps(pageOrigin);
        URI loginUri = parseHttps(loginUrl);
        if (!isOriginOnly(originUri) || !isOriginOnly(pageUri) || loginUri == null) {
            return null;
        }
        // The login URL may carry a query, but its raw path must match exactly, so "/login/" or
        // "/Login" are refused.
        String loginPath = loginUri.getRawPath();
        if (!"/login".equals(loginPath) && !"/__stargo/login".equals(loginPath)) {
            return null;
        }
        String loginOrigin = originOf(originUri);
        if (!loginOrigin.equals(originOf(pageUri)) || !loginOrigin.equals(originOf(loginUri))) {
            return null;
        }
        return loginOrigin;
    }

    private static boolean isOriginOnly(URI uri) {
        return uri != null
            && (uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))
            && uri.getRawQuery() == null
            && uri.getRawFragment() == null;
    }

    private static URI parseHttps(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        // Reject backslashes and control characters that browsers may normalize differently.
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\\' || Character.isISOControl(character)) {
                return null;
            }
        }
        try {
            // parseServerAuthority throws when the authority is not a host with an optional port,
            // and the catch turns that into null.
            URI uri = new URI(value).parseServerAuthority();
            // A trailing colon gives an empty port that getPort reports as -1, so such an
            // authority is refused rather than passing as the default port; an explicit port must
            // lie in 1 to 65535.
            int port = uri.getPort();
            return "https".equalsIgnoreCase(uri.getScheme())
                && uri.getHost() != null
                && uri.getRawUserInfo() == null
                && !uri.getRawAuthority().endsWith(":")
                && (port == -1 || port >= 1 && port <= 65535)
                ? uri
                : null;
        } catch (URISyntaxException exception) {
            return null;
        }
    }

    private static String originOf(URI uri) {
        int port = uri.getPort();
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
    }
}
