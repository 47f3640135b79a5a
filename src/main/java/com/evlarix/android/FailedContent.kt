/*
 * Renders a padded, error-colored column headed "Encryption setup failed" that lists each failed
 * negotiation's message with its count of held messages. A retry button that calls
 * viewModel.retryCutover follows the list. Unlike the awaiting view, the button is shown
 * unconditionally, even when the list is empty.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun FailedContent(
    failedNegotiations: List<FailedNegotiation>,
    viewModel: EvlarixViewModel,
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(
            text = "Encryption setup failed",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        Spacer(Modifier.height(4.dp))
        for (row in failedNegotiations) {
            // Same pluralization: queued 2 gives "2 messages" and queued 1 gives "1 message".
            val queuedLabel = "${row.queued} message${if (row.queued == 1) "" else "s"}"
            // Two spaces separate the row's own message from the held-count note in parentheses.
            Text(
                text = "${row.message}  ($queuedLabel held, not sent.)",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The default button colors are replaced with error and onError so the button matches the
        // failure styling of the text above it.
        Button(
            onClick = { viewModel.retryCutover() },
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
        ) {
            Text("Retry now")
        }
    }
}
