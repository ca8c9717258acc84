/*
 * Keeps per-origin login credentials in SharedPreferences as ciphertext made with an AES-GCM
 * Android Keystore key, next to a plain remember flag. save encrypts and commits, or wipes the
 * entry when remember is off; read decrypts and wipes anything it cannot decode. An in-memory
 * blocklist hides an origin from read while its entry is being written and after a failed write or
 * wipe.
 */
package com.jalbelia.mobile

import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import org.json.JSONObject

internal class AndroidCredentialStore(
    private val prefs: SharedPreferences,
    private val keySupplier: () -> SecretKey = { loadAndroidKey() },
) {
    // Origins listed here read as empty credentials without touching prefs; an origin leaves only
    // through a successful commit.
    private val disabledOrigins = mutableSetOf<String>()

    init {
        try {
            // commit writes synchronously, so the key is gone before any read or save runs.
            prefs.edit().remove("company_auth_json").commit()
        } catch (_: Exception) {
            // 清理失败不能阻止凭据服务初始化。
        }
    }

    private fun emptyCredentials() = JSONObject()
        .put("username", "")
        .put("password", "")
        .put("remember", false)

    fun read(origin: String): JSONObject {
        if (origin in disabledOrigins) return emptyCredentials()
        val remember = prefs.getBoolean(REMEMBER_PREFIX + origin, false)
        val encrypted = prefs.getString(ENTRY_PREFIX + origin, null)
            ?: return emptyCredentials().put("remember", remember)
        return try {
            JSONObject(CredentialCipher.decrypt(keySupplier(), origin, encrypted))
        } catch (_: Exception) {
            // Bad or undecryptable data is wiped; if that wipe fails the origin stays blocked.
            forget(origin)
            emptyCredentials().put("remember", false)
        }
    }

    private fun forget(origin: String, unblockAfterCommit: Boolean = true): Boolean {
        // 删除失败不能让内存 fallback 解开一条可能残留在磁盘上的加密凭据。
        disabledOrigins += origin
        val committed = try {
            prefs
                .edit()
                .remove(ENTRY_PREFIX + origin)
                .putBoolean(REMEMBER_PREFIX + origin, false)
                .commit()
        } catch (_: Exception) {
            false
        }
        // save's failure paths pass false, so the origin stays blocked even when the wipe
        // succeeds.
        if (committed && unblockAfterCommit) disabledOrigins -= origin
        return committed
    }

    fun save(origin: String, payload: JSONObject): Boolean {
        // A missing or false remember means delete, returning the wipe's commit result.
        if (!payload.optBoolean("remember", false)) return forget(origin)
        // Blocked before writing, so a read never sees a half-updated entry.
        disabledOrigins += origin
        val username = payload.optString("username", "").trim()
        val password = payload.optString("password", "")
        // Only the username is trimmed: a spaces-only username is rejected, a spaces-only password
        // is kept.
        if (username.isEmpty() || password.isEmpty()) {
            forget(origin, unblockAfterCommit = false)
            return false
        }
        return try {
            val encrypted = CredentialCipher.encrypt(
                keySupplier(),
                origin,
                JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("remember", true)
                    .toString(),
            )
            val committed = prefs
                .edit()
                .putString(ENTRY_PREFIX + origin, encrypted)
                .putBoolean(REMEMBER_PREFIX + origin, true)
                .commit()
            if (committed) {
                disabledOrigins -= origin
            } else {
                // On a failed commit the entry is wiped and the origin stays blocked until a later
                // save or forget succeeds.
                forget(origin, unblockAfterCommit = false)
            }
            committed
        } catch (_: Exception) {
            forget(origin, unblockAfterCommit = false)
            false
        }
    }

    private companion object {
        private const val KEY_ALIAS = "stargo.work.login.v2"

        private const val ENTRY_PREFIX = "encrypted_login_v2:"

        private const val REMEMBER_PREFIX = "remember_login_v2:"

        /**
         * Reuses the key under KEY_ALIAS if present, else generates a 256-bit AES key limited to
         * GCM without padding.
         */
        internal fun loadAndroidKey(): SecretKey {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            keyStore.load(null)
            val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existing != null) return existing
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore",
            )
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            return generator.generateKey()
        }
    }
}
