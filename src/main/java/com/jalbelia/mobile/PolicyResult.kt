/*
 * Holds whether a check passed, with optional origin, host, login URL and error text.
 */
package com.jalbelia.mobile

data class PolicyResult(
    val ok: Boolean,
    val origin: String? = null,
    val host: String? = null,
    val loginUrl: String? = null,
    val error: String? = null
)
