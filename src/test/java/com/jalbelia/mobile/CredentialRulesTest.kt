/*
 * Unit tests for the credential helpers: CredentialCipher must reject sealed text that was
 * altered, bound to another origin or malformed; AndroidCredentialStore must empty an entry it
 * cannot decrypt; ActivityTaskRunner must refuse work once closed.
 */
package com.jalbelia.mobile

import android.content.Context
import java.security.GeneralSecurityException
import java.util.Base64
import java.util.concurrent.Executors
import javax.crypto.KeyGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CredentialRulesTest {
    private val acme = "https://acme.tenant-cloud.example"
    /**
     * Each call gives a different random 256-bit AES key.
     */
    private fun newKey() = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()

    @Test
    fun cipherRefusesChangedTextOtherOriginAndBadFormat() {
        val key = newKey()
        val sealed = CredentialCipher.encrypt(key, acme, "secret")
        assertEquals("secret", CredentialCipher.decrypt(key, acme, sealed))
        // Sealed text is three dot-separated parts with a v1 tag first; the test rebuilds it from
        // parts[1] and parts[2].
        val parts = sealed.split(".")
        // Adds one to the first byte of the last part, so decrypt has to detect the change.
        val bytes = Base64.getDecoder().decode(parts[2]).also { it[0] = (it[0] + 1).toByte() }
        val changed = "v1.${parts[1]}.${Base64.getEncoder().encodeToString(bytes)}"
        // Each pair must throw: altered bytes, another origin, a trailing dot, tag v2, a short
        // last part and a middle part that is not Base64.
        for ((origin, text) in listOf(acme to changed, "https://evil.example" to sealed, acme to "$sealed.",
            acme to "v2.${parts[1]}.${parts[2]}", acme to "v1.${parts[1]}.AAAA", acme to "v1.%%.${parts[2]}")) {
            assertThrows(text, GeneralSecurityException::class.java) { CredentialCipher.decrypt(key, origin, text) }
        }
    }

    @Test
    fun storeWipesAnEntryItCannotRead() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("test", Context.MODE_PRIVATE)
        val key = newKey()
        val payload = JSONObject().put("username", "alice").put("password", "pw").put("remember", true)
        assertTrue(AndroidCredentialStore(prefs) { key }.save(acme, payload))
        // A store with a different key cannot decrypt the entry and reports remember false.
        assertFalse(AndroidCredentialStore(prefs) { newKey() }.read(acme).getBoolean("remember"))
        // Reopening with the original key still finds nothing, so the unreadable entry was wiped,
        // not just skipped.
        val after = AndroidCredentialStore(prefs) { key }.read(acme)
        assertEquals("", after.getString("username"))
        assertFalse(after.getBoolean("remember"))
    }

    @Test
    fun taskRunnerRunsNothingAfterClose() {
        val runner = ActivityTaskRunner(Executors.newSingleThreadExecutor())
        runner.close()
        // execute returns false; the throwing task would fail the test if it ran.
        assertFalse(runner.execute { throw AssertionError("ran after close") })
    }
}
