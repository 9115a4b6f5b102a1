/*
 * Returns the current transfer statistics of the Android WireGuard tunnel.
 */
package com.rennerel.zbevpn.service

internal suspend fun ZbeVpnService.transferStatsBlock(): AndroidWireGuardTunnel.TransferStats {
    return androidWireGuardTunnel.getTransferStats()
}
