package com.jalbelia.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app under Robolectric, its host here: `mvn -B test -Dtest=Launch [-Dlink=stargo://…]`.
 * Prints the URL that the WebView loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        println(startActivity(System.getProperty("link")?.takeIf { it.isNotEmpty() }).loadedUrl)
    }
}
