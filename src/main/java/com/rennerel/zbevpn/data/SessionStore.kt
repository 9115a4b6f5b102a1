/*
 * Keeps one signed-in session and its email in private shared preferences; save writes every key
 * in one edit, load rebuilds them, and clear wipes the file.
 */
package com.rennerel.zbevpn.data

import android.content.Context
import com.rennerel.zbevpn.model.AuthSession

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences("zbevpn_auth", Context.MODE_PRIVATE)

    fun save(session: AuthSession, email: String) {
        prefs.edit()
            .putString("access_token", session.accessToken)
            .putString("refresh_token", session.refreshToken)
            // -1 stands for "no expiry known"
            .putLong("expires_at", session.expiresAtEpochSeconds ?: -1L)
            .putString("email", email)
            .apply()
    }

    fun load(): Pair<AuthSession, String>? {
        // Without an access token there is no session, so load returns null even if other keys
        // remain.
        val token = prefs.getString("access_token", null) ?: return null
        val refresh = prefs.getString("refresh_token", null)
        val expires = prefs.getLong("expires_at", -1L)
        val email = prefs.getString("email", "").orEmpty()
        // Only positive values count as an expiry, so the -1 written by save, or a 0, comes back
        // as null.
        val expiresValue = if (expires > 0L) expires else null
        return AuthSession(token, refresh, expiresValue) to email
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
