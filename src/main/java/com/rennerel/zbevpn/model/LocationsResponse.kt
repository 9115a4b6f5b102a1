/*
 * Carries the server list, the selected server id, the auth state text and the last error, each
 * defaulting to empty.
 */
package com.rennerel.zbevpn.model

data class LocationsResponse(
    val authState: String? = null,
    val lastError: String? = null,
    val servers: List<ServerLocation> = emptyList(),
    val selectedServerId: String? = null,
)
