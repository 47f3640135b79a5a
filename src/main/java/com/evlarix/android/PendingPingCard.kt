/*
 * Shows a banner row for one incoming location ping, placed inside the caller's Column, with the
 * sender's handle, a two-line explanation and an Approve button. Pressing Approve passes the
 * ping's sender id and item id to the view model's approveLocationPing. The card keeps no state of
 * its own beyond that remembered click handler.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Renders a pending location ping request as a banner with an Approve
 * button.
 */
@Composable
fun ColumnScope.PendingPingCard(viewModel: EvlarixViewModel, pendingPing: InboxItem) {
    // The handler is keyed on both the view model and the ping, so a different ping rebuilds it
    // and Approve never acts on a stale sender or item id.
    val onApprove = remember(viewModel, pendingPing) {
        { viewModel.approveLocationPing(pendingPing.fromUserid, pendingPing.id) }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon carries no content description, so screen readers skip it and read the text
        // beside it instead.
        Icon(
            imageVector = Icons.Filled.LocationOn,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer,
        )
        Spacer(Modifier.width(10.dp))
        // Weight 1f gives the text column all width left after the icon, spacers and button, so
        // long handles wrap instead of pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "${pendingPing.fromHandle} wants your location",
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                "Tap Approve to share once + add to your location-permitted contacts.",
                color = MaterialTheme.colorScheme.onTertiaryContainer,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Approve is the only control on the card.
        Button(onClick = onApprove) { Text("Approve") }
    }
}
