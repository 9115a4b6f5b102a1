/*
 * Registers the account for this device, then logs in with the same credentials to get the
 * returned session.
 */
package com.rennerel.zbevpn.service

import com.rennerel.zbevpn.model.AuthSession

internal suspend fun ZbeVpnService.registerBlock(
    normalizedEmail: String,
    password: String,
    deviceId: String,
): AuthSession {
    controlPlaneClient.register(normalizedEmail, password, deviceId)
    return controlPlaneClient.login(normalizedEmail, password)
}
