/*
 * Holds one snapshot of the VPN screen's state: sign-in and tunnel state, account, server
 * locations and the chosen one, WireGuard link details and byte counters, and payment status.
 */
package com.rennerel.zbevpn.model

/**
 * The defaults give the starting state: sign-in required, tunnel disconnected, service online,
 * payment current, and nothing loaded or chosen.
 */
data class UiStatus(
    val authState: AuthState = AuthState.AUTH_REQUIRED,
    val tunnelState: TunnelState = TunnelState.DISCONNECTED,
    val vpnPermissionRequired: Boolean = false,
    val serviceOnline: Boolean = true,
    val statusLine: String = "Ready",
    val lastError: String = "",
    val accountEmail: String = "",
    val locations: List<ServerLocation> = emptyList(),
    val selectedServerId: String = "",
    val locationsLoading: Boolean = false,
    val wgClientAddress: String = "",
    val wgServerEndpoint: String = "",
    val wgServerPublicKey: String = "",
    val wgServerEgressIp: String = "",
    val wgTxBytes: Long = 0,
    val wgRxBytes: Long = 0,
    val paymentCurrent: Boolean = true,
    val paymentStatus: String = "",
    val paymentStatusMessage: String = ""
)
