// Stand-in for the WireGuard device (stubs/). The real GoBackend drives the native wg-go library,
// which can't load on the JVM; this one is on the test and start class paths only, so main code
// still compiles against the real library. It holds the tunnel's state and its peer's byte
// counters. No packets flow: the counters start at zero and move only by what feed() is given.
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config
import com.wireguard.crypto.Key

/**
 * The context is ignored here; the real GoBackend keeps it to start its VpnService.
 */
class GoBackend(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var running: Tunnel? = null
    private var peerKey: Key? = null

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val target = when (state) {
            Tunnel.State.TOGGLE -> if (running === tunnel) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (target == Tunnel.State.UP) {
            // A bring-up needs a peer to reach: its public key and endpoint.
            val peer = config?.peers?.firstOrNull { it.endpoint.isPresent }
                ?: throw BackendException(BackendException.Reason.TUNNEL_MISSING_CONFIG)
            peerKey = peer.publicKey
            rxBytes = 0L
            txBytes = 0L
            running = tunnel
        } else if (running === tunnel) {
            running = null
            peerKey = null
        }
        tunnel.onStateChange(target)
        return target
    }

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (running === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    fun getStatistics(tunnel: Tunnel): Statistics = Statistics().apply {
        val key = peerKey
        // The latest handshake is always 0 here, where the real backend reports the device's last
        // handshake time.
        if (running === tunnel && key != null) add(key, rxBytes, txBytes, 0L)
    }

    companion object {
        @Volatile private var rxBytes = 0L
        @Volatile private var txBytes = 0L

        /** Counts traffic through the running tunnel, as a try or a test hands it over. */
        @JvmStatic
        fun feed(received: Long, sent: Long) {
            rxBytes += received
            txBytes += sent
        }
    }
}
