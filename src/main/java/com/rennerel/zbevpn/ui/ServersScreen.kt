/*
 * Draws the signed-in screen from a single status snapshot of the view model and sends every tap
 * back to the view model. The column stacks a header, the status and payment area, a details card
 * shown only when connected, a list that takes the remaining height, and an action row at the
 * bottom. Which parts show is decided only by status fields. tunnelState picks the pill tone, the
 * details card and the Disconnect button. paymentCurrent brings up the payment warning and the
 * account link. serviceOnline and lastError add error lines.
 */
package com.rennerel.zbevpn.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.rennerel.zbevpn.model.TunnelState
import com.rennerel.zbevpn.ui.theme.zbeSurfaceElevated
import com.rennerel.zbevpn.ui.theme.zbeTextSecondary

/**
 * The signed-in screen: account, tunnel and payment status, the server list, Connect and
 * Disconnect, and the tunnel's details and byte counters while connected.
 */
@Composable
fun ServersScreen(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    // The snapshot is read once, so every part of this pass draws the same status.
    val status = vm.uiStatus
    val uriHandler = LocalUriHandler.current
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the name column whatever width is left after the Log out
                // button.
                Column(modifier = Modifier.weight(1f)) {
                    Text("ZBEVPN", style = MaterialTheme.typography.headlineMedium)
                    Text(status.accountEmail, color = zbeTextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
                OutlinedButton(onClick = vm::logout) {
                    Text("Log out")
                }
            }

            // The label pairs the enum name with the service's status line, e.g. "ERROR ·
            // Connection failed"; the tests wait for text like this.
            StatusPill(
                "${status.tunnelState.name} · ${status.statusLine}",
                tone = when (status.tunnelState) {
                    // Only CONNECTED and ERROR get a tone of their own; DISCONNECTED and
                    // CONNECTING share the neutral one.
                    TunnelState.CONNECTED -> StatusTone.Success
                    TunnelState.ERROR -> StatusTone.Error
                    else -> StatusTone.Neutral
                },
            )
            // A failed location load sets serviceOnline to false and the next successful one sets
            // it back, so this line can come and go while signed in.
            if (!status.serviceOnline) {
                Text("Control plane unreachable", color = MaterialTheme.colorScheme.error)
            }
            if (status.lastError.isNotBlank()) {
                Text(
                    text = status.lastError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Connect stays disabled until payment is current; the account page is where to pay.
            if (!status.paymentCurrent) {
                // The message comes from the service, including the fallback text shown when the
                // payment status can't be read.
                StatusPill(status.paymentStatusMessage, tone = StatusTone.Error)
                // When mobileAccountPageUrl is null (signed out), the click does nothing.
                // Otherwise the URL goes to the platform's URI handler, which opens it outside the
                // app.
                OutlinedButton(
                    onClick = { vm.mobileAccountPageUrl?.let(uriHandler::openUri) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Open account page")
                }
            }

            // The details and counters show only while CONNECTED. disconnect also clears these
            // fields.
            if (status.tunnelState == TunnelState.CONNECTED) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = zbeSurfaceElevated),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("Client address: ${status.wgClientAddress}")
                        Text("Endpoint: ${status.wgServerEndpoint}")
                        Text("Server key: ${status.wgServerPublicKey}")
                        Text("Egress IP: ${status.wgServerEgressIp}")
                        // Raw byte counts, with no unit scaling.
                        Text("Sent: ${status.wgTxBytes} B · Received: ${status.wgRxBytes} B")
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Locations", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                // The label shows only while a manual refresh is running.
                if (status.locationsLoading) {
                    Text("Loading...", color = zbeTextSecondary, modifier = Modifier.padding(end = 12.dp))
                }
                OutlinedButton(onClick = vm::refreshLocations) {
                    Text("Refresh")
                }
            }
            // The view model resolves the selected location once. Rows compare whole
            // ServerLocation values against it, so highlighting follows the view model's matching
            // rather than raw id text.
            val selectedLocation = vm.selectedLocation
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A row tap stores the row's effectiveId, the same id the service matches the
                // selection against.
                items(status.locations) { location ->
                    ServerItemContent(
                        location = location,
                        selected = location == selectedLocation,
                        onClick = { vm.selectServer(location.effectiveId) },
                    )
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Whether Connect is enabled is decided entirely by the view model.
                Button(
                    onClick = vm::connect,
                    enabled = vm.canConnectSelectedServer,
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Connect")
                }
                // Disconnect is also offered during CONNECTING, while consent or the connect job
                // is still pending.
                if (status.tunnelState == TunnelState.CONNECTED || status.tunnelState == TunnelState.CONNECTING) {
                    OutlinedButton(
                        onClick = vm::disconnect,
                        modifier = Modifier.weight(1f),
                    ) {
                        Text("Disconnect")
                    }
                }
            }
        }
    }
}
