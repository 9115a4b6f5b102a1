/*
 * Renders one server entry as a tappable card. The caller supplies the selection flag, and the
 * composable keeps no state of its own, so the highlight changes only when the caller recomposes
 * it with a new value after onClick.
 */
package com.rennerel.zbevpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.rennerel.zbevpn.model.ServerLocation
import com.rennerel.zbevpn.ui.theme.zbeAccent
import com.rennerel.zbevpn.ui.theme.zbeError
import com.rennerel.zbevpn.ui.theme.zbeSuccess
import com.rennerel.zbevpn.ui.theme.zbeSurfaceElevated

/**
 * One row of the servers list: name and ONLINE/OFFLINE. The selected row gets an accent border and
 * tint; a tap selects the row.
 */
@Composable
fun ServerItemContent(
    location: ServerLocation,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // selectable marks the selected state for accessibility and runs onClick on tap. When
    // selected, the card is filled with the accent colour at 18% alpha and gets a 2 dp accent
    // border; otherwise it uses the elevated surface colour with no border.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(
            containerColor = if (selected) zbeAccent.copy(alpha = 0.18f) else zbeSurfaceElevated,
        ),
        border = if (selected) BorderStroke(2.dp, zbeAccent) else null,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the name all the width the status text leaves free, which pushes the
            // status to the right edge.
            Text(
                text = location.displayName,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The colour comes from onlineEffective, while the shown text comes from onlineText.
            Text(
                text = location.onlineText,
                color = if (location.onlineEffective) zbeSuccess else zbeError,
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
