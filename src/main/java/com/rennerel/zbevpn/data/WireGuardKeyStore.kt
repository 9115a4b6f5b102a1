/*
 * Keeps one WireGuard key pair in private shared preferences as base64 strings, creating and
 * saving it on first use so later calls return the same keys.
 */
package com.rennerel.zbevpn.data

import android.content.Context
import com.wireguard.crypto.KeyPair

class WireGuardKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("zbevpn_wireguard", Context.MODE_PRIVATE)

    data class StoredKeyPair(
        val privateKeyBase64: String,
        val publicKeyBase64: String,
    )

    fun loadOrCreate(): StoredKeyPair {
        val existingPrivate = prefs.getString("private_key_base64", null)
        val existingPublic = prefs.getString("public_key_base64", null)
        // Both keys must be present and non-blank; if either is missing, a new pair overwrites
        // both.
        if (!existingPrivate.isNullOrBlank() && !existingPublic.isNullOrBlank()) {
            return StoredKeyPair(existingPrivate, existingPublic)
        }

        val keyPair = KeyPair()
        val privateKeyBase64 = keyPair.privateKey.toBase64()
        val publicKeyBase64 = keyPair.publicKey.toBase64()
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit()
            .putString("private_key_base64", privateKeyBase64)
            .putString("public_key_base64", publicKeyBase64)
            .apply()
        return StoredKeyPair(privateKeyBase64, publicKeyBase64)
    }
}
