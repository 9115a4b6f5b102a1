/*
 * Finishes connecting after the VPN permission step: it registers the device, uploads its
 * WireGuard public key, saves the chosen server, then fetches the profile and brings the tunnel up
 * with it.
 */
package com.rennerel.zbevpn.service

import com.rennerel.zbevpn.model.AuthSession
import com.rennerel.zbevpn.model.ServerLocation

internal suspend fun ZbeVpnService.continueConnectAfterPermissionBlock(
    activeSession: AuthSession,
    deviceId: String,
    selectedLocation: ServerLocation,
): ZbeVpnService.ConnectResult {
    // The same key pair supplies both the public key uploaded below and the private key passed
    // into the tunnel config.
    val wgKeyPair = wireGuardKeyStore.loadOrCreate()
    controlPlaneClient.ensureDeviceRegistered(activeSession.accessToken, deviceId)
    controlPlaneClient.uploadWireGuardPublicKey(
        accessToken = activeSession.accessToken,
        deviceId = deviceId,
        publicKeyBase64 = wgKeyPair.publicKeyBase64,
    )
    controlPlaneClient.persistSelectedServer(
        accessToken = activeSession.accessToken,
        deviceId = deviceId,
        serverId = selectedLocation.effectiveId,
    )
    val profile = controlPlaneClient.getWgProfile(
        accessToken = activeSession.accessToken,
        deviceId = deviceId,
    )
    val config = buildWireGuardConfig(profile = profile, privateKeyBase64 = wgKeyPair.privateKeyBase64)
    val state = androidWireGuardTunnel.up(config)
    return ZbeVpnService.ConnectResult(profile = profile, state = state)
}
