/*
 * Each time it is invoked, it creates a new AndroidCredentialStore over the same
 * SharedPreferences.
 */
package com.jalbelia.mobile

import android.content.SharedPreferences

internal class CredentialStoreFactory(
    private val credentialPrefs: SharedPreferences
) : () -> AndroidCredentialStore {
    override fun invoke(): AndroidCredentialStore = AndroidCredentialStore(credentialPrefs)
}
