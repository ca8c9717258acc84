/*
 * Recognises the app's local asset pages served from one fixed HTTPS host and decides which of
 * them may exchange messages. parse screens characters and builds a URI, parseTrustedOrigin
 * additionally requires that host with no port but 443 and no user info, and the public checks add
 * path, query and fragment rules.
 */
package com.jalbelia.mobile;

import java.net.URI;
import java.net.URISyntaxException;

public final class LocalPagePolicy {
    private static final String HOST = "appassets.androidplatform.net";
    public static final String ORIGIN = "https://" + HOST;
    public static final String ASSET_PREFIX = "/assets/";
    public static final String SETUP_URL = ORIGIN + ASSET_PREFIX + "setup.html";
    public static final String OFFLINE_URL = ORIGIN + ASSET_PREFIX + "offline.html";

    private LocalPagePolicy() {}

    public static boolean isTrustedPage(String value) {
        URI uri = parseTrustedOrigin(value);
        if (uri == null || uri.getRawFragment() != null) {
            return false;
        }
        String path = uri.getRawPath();
        return SETUP_URL.equals(ORIGIN + path) || OFFLINE_URL.equals(ORIGIN + path);
    }

    /**
     * The message is accepted only from the main frame, when the page is a local page and the
     * origin is the bare asset origin.
     */
    public static boolean allowsMessage(String messageOrigin, String pageUrl, boolean isMainFrame) {
        if (!isMainFrame || !isTrustedPage(pageUrl)) {
            return false;
        }
        // Unlike the page URL, the message origin must have an empty or "/" path and neither query
        // nor fragment.
        URI uri = parseTrustedOrigin(messageOrigin);
        return uri != null
            && ("".equals(uri.getRawPath()) || "/".equals(uri.getRawPath()))
            && uri.getRawQuery() == null
            && uri.getRawFragment() == null;
    }

    /**
     * Matches on the host alone, for any scheme, port or user info.
     */
    public static boolean isAssetUrl(String value) {
        URI uri = parse(value);
        if (uri == null) {
            return false;
        }
        if (HOST.equalsIgnoreCase(uri.getHost())) {
            return true;
        }
        // Fall back to the raw authority when URI could not extract a host.
        String authority = uri.getRawAuthority();
        if (authority == null) {
            return false;
        }
        String host = authority.substring(authority.lastIndexOf('@') + 1);
        int separator = host.indexOf(':');
        return HOST.equalsIgnoreCase(separator >= 0 ? host.substring(0, separator) : host);
    }

    private static URI parseTrustedOrigin(String value) {
        URI uri = parse(value);
        if (uri == null
            || !"https".equalsIgnoreCase(uri.getScheme())
            || !HOST.equalsIgnoreCase(uri.getHost())
            || uri.getRawUserInfo() != null) {
            return null;
        }
        // The host check alone admits any port, so the raw authority must equal the host or the
        // host with :443, ignoring case.
        String authority = uri.getRawAuthority();
        if (!HOST.equalsIgnoreCase(authority) && !(HOST + ":443").equalsIgnoreCase(authority)) {
            return null;
        }
        return uri;
    }

    private static URI parse(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\\' || Character.isISOControl(character)) {
                return null;
            }
        }
        try {
            return new URI(value);
        } catch (URISyntaxException exception) {
            return null;
        }
    }
}
