package com.evlarix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Read-only popup that shows who picked what on a question, plus the
 * original question text for context.
 *
 * When [previousSelected] is non-null, the dialog switches to the change-
 * answer framing: title `"<handle> changed their answer"`. The "New pick:"
 * line still shows [selected] (post-change) and a new "Changed from: X"
 * line shows the prior pick.
 *
 * @param promptText  The question text (so the author knows which one this is about).
 * @param selected    The option label the sender picked (post-change on update).
 * @param senderHandle  Label for the peer who replied.
 * @param previousSelected  When non-null, the sender's prior pick. When null,
 *                    the first-time framing is used.
 */
@Composable
fun OptionsResponsePopupDialog(
    promptText: String,
    selected: String,
    senderHandle: String,
    onDismiss: () -> Unit,
    previousSelected: String? = null,
) {
    // Only null selects the first-time framing. An empty previousSelected still counts as a change
    // and shows "Changed from: " with nothing after it.
    val isChange = previousSelected != null
    // The body is capped at 60% of the screen height and scrolls, so a long question scrolls
    // inside the dialog instead of growing it. For example, an 800dp-tall screen caps the body at
    // 480dp.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = if (isChange) "$senderHandle changed their answer"
                        else "Response from $senderHandle",
                style = MaterialTheme.typography.titleMedium,
            )
        },
        text = {
            val maxBodyHeight = (LocalConfiguration.current.screenHeightDp * 0.6f).dp
            Column(
                modifier = Modifier
                    .heightIn(max = maxBodyHeight)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    text = "Your question:",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = promptText,
                    style = MaterialTheme.typography.bodyMedium,
                    fontStyle = FontStyle.Italic,
                )
                // The Spacer is itself an item under spacedBy(8.dp), so the question block and the
                // pick block end up 8 + 4 + 8 = 20dp apart, against 8dp between other lines.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = if (isChange) "New pick:" else "Picked:",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = selected,
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                // isChange guarantees previousSelected is non-null here, so the template never
                // prints "null".
                if (isChange) {
                    Text(
                        text = "Changed from: $previousSelected",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Got it") }
        },
    )
}
