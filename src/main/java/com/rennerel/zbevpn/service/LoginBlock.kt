/*
 * Logs in by passing the normalized email and password to the control plane client.
 */
package com.rennerel.zbevpn.service

import com.rennerel.zbevpn.model.AuthSession

internal suspend fun ZbeVpnService.loginBlock(normalizedEmail: String, password: String): AuthSession {
    return controlPlaneClient.login(normalizedEmail, password)
}
