/*
 * Describes one server: a required id and nullable name, location, endpoint, key and egress
 * address.
 */
package com.rennerel.zbevpn.model

data class WgProfileServer(
    val serverId: String,
    val name: String?,
    val country: String?,
    val city: String?,
    val endpoint: String?,
    val serverPublicKey: String?,
    val publicEgressIp: String?,
    val latitude: Double?,
    val longitude: Double?
)
