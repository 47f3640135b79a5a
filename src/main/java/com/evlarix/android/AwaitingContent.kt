/*
 * Renders a padded column that shows one status sentence for each pending encryption negotiation.
 * When any row is stuck or has failed, it also shows a retry button that calls
 * viewModel.retryCutover. The sentence for each row is picked from that row's fields, checked in a
 * fixed order of priority.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun AwaitingContent(
    awaiting: List<AwaitingNegotiation>,
    viewModel: EvlarixViewModel,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Setting up encryption",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSecondaryContainer,
        )
        Spacer(Modifier.height(4.dp))
        for (row in awaiting) {
            // Pluralizes the count: queued 1 gives "1 message", while 0 or 3 give "0 messages" or
            // "3 messages".
            val queuedLabel = "${row.queued} message${if (row.queued == 1) "" else "s"}"
            // A peer that hasn't published its key yet is told apart from ordinary
            // retrying, and "waiting for a while now" from "just started waiting".
            val peerIsBehind = row.peerHasPublishedKey == false
            // Branches are tried top to bottom, so a recorded lastError wins: a row that is
            // behind, stuck and failed still shows the failure text.
            val text = when {
                row.lastError != null ->
                    "Couldn't set up encryption with ${row.peer} — $queuedLabel held, not " +
                        "sent. Last attempt: ${row.lastError}"
                // This must come before the plain peerIsBehind case, or stuck rows whose peer is
                // behind would wrongly read "will send automatically".
                peerIsBehind && row.stuck ->
                    "Waiting for ${row.peer} to update — $queuedLabel held. " +
                        "They haven't answered yet."
                peerIsBehind ->
                    "Waiting for ${row.peer} to update — $queuedLabel will send " +
                        "automatically."
                row.stuck ->
                    "$queuedLabel queued for ${row.peer} — still retrying. No " +
                        "answer yet."
                else ->
                    "$queuedLabel queued for ${row.peer} — will send automatically."
            }
            Text(
                text = text,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
        // Manual retry is offered only when something is stuck or has failed.
        if (awaiting.any { it.stuck || it.lastError != null }) {
            Spacer(Modifier.height(8.dp))
            // retryCutover takes no row, so the button is not tied to any single peer.
            Button(onClick = { viewModel.retryCutover() }) {
                Text("Retry now")
            }
        }
    }
}
