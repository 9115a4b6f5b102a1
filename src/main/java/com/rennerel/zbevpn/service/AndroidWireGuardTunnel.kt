/*
 * Drives a single WireGuard tunnel through the Go backend: up and down request a state, getState
 * queries it and getTransferStats reads byte counters. Each call and each backend state callback
 * writes the latest state into one volatile field, which callbacks may update from another thread.
 */
package com.rennerel.zbevpn.service

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * Bridge to the Android WireGuard backend.
 */
class AndroidWireGuardTunnel(context: Context) {
    private val backend = GoBackend(context.applicationContext)

    // Backend state callbacks update the tunnel state held by this class.
    private val tunnel = object : Tunnel {
        override fun getName(): String = "zbevpn"

        override fun onStateChange(newState: Tunnel.State) {
            currentState = newState
        }
    }

    @Volatile
    private var currentState: Tunnel.State = Tunnel.State.DOWN

    data class TransferStats(
        val rxBytes: Long = 0L,
        val txBytes: Long = 0L,
    )

    fun up(config: Config): Tunnel.State {
        /**
         * The state the backend reports after the request is cached and returned.
         */
        currentState = backend.setState(tunnel, Tunnel.State.UP, config)
        return currentState
    }

    fun down(): Tunnel.State {
        currentState = backend.setState(tunnel, Tunnel.State.DOWN, null)
        return currentState
    }

    fun getState(): Tunnel.State {
        currentState = backend.getState(tunnel)
        return currentState
    }

    fun getTransferStats(): TransferStats {
        return try {
            val statistics = backend.getStatistics(tunnel)
            TransferStats(rxBytes = statistics.totalRx(), txBytes = statistics.totalTx())
        } catch (e: Throwable) {
            TransferStats()
        }
    }
}
