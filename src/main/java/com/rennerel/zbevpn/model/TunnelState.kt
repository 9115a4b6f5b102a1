/*
 * Enumerates four tunnel states, from DISCONNECTED through CONNECTING and CONNECTED to ERROR.
 */
package com.rennerel.zbevpn.model

enum class TunnelState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }
