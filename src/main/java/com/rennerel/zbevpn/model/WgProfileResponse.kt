/*
 * Carries a WireGuard profile with its servers, and selectedServer picks one of them for the two
 * accessors to read.
 */
package com.rennerel.zbevpn.model

data class WgProfileResponse(
    val clientAddress: String,
    val assignedServerId: String?,
    val dns: List<String>,
    val allowedIps: List<String>,
    val persistentKeepalive: Int?,
    val assignedServer: WgProfileServer?,
    val servers: List<WgProfileServer>
) {
    /**
     * A blank key comes back as null, so callers only need to check for null.
     */
    fun selectedServerPublicKey(): String? {
        val key = selectedServer()?.serverPublicKey
        return if (key.isNullOrBlank()) null else key
    }

    fun selectedEndpoint(): String? {
        val endpoint = selectedServer()?.endpoint
        return if (endpoint.isNullOrBlank()) null else endpoint
    }

    // Prefers the server matching assignedServerId, then the assigned server, then the first listed one.
    fun selectedServer(): WgProfileServer? {
        // A null or whitespace-only id turns into an empty string and skips id matching.
        val target = assignedServerId?.trim().orEmpty()
        if (target.isNotEmpty()) {
            // The match ignores case, so an id of "eu-1" finds a server "EU-1".
            assignedServer?.let { if (it.serverId.equals(target, ignoreCase = true)) return it }
            servers.firstOrNull { it.serverId.equals(target, ignoreCase = true) }?.let { return it }
        }

        // This step also runs when the id matches nothing. With no assigned server and an empty
        // list, the result is null.
        assignedServer?.let { return it }
        return servers.firstOrNull()
    }
}
