/*
 * Reloads server locations every five seconds, after an optional first wait, while a session
 * exists, showing loading only while the list is empty.
 */
package com.rennerel.zbevpn.service

import kotlinx.coroutines.delay

internal suspend fun ZbeVpnService.locationsRefreshLoop(initialDelayMs: Long) {
    if (initialDelayMs > 0L) {
        delay(initialDelayMs)
    }
    while (session != null) {
        val shouldShowLoading = _uiStatus.value.locations.isEmpty()
        loadLocations(showLoading = shouldShowLoading)
        delay(5_000L)
    }
}
