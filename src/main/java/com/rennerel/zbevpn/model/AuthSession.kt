/*
 * Holds an access token, an optional refresh token and an optional expiry in epoch seconds.
 */
package com.rennerel.zbevpn.model

data class AuthSession(
    val accessToken: String,
    val refreshToken: String?,
    val expiresAtEpochSeconds: Long?,
)
