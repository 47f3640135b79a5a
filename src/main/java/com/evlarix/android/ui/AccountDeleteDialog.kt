/*
 * Shows a contact's account deletion as a dialog and reports the user's choice for the
 * conversation history. The dialog body lists optional details taken from the pending dialog's
 * message. It then shows one full-width button for each entry in availableChoices, except DISMISS,
 * which has its own "Decide later" text button. Every button, including "Decide later", reports
 * through onChoice, and choiceLabel supplies the button text. Closing the dialog any other way
 * calls onDismiss instead.
 */
package com.evlarix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlarix.android.blurt.AccountDeleteHandler

/**
 * Receiver-side dialog shown when a contact has deleted their account.
 *
 * The user picks a choice from [AccountDeleteHandler.Choice] for the
 * conversation history; the default choice is shown as the filled button.
 */
@Composable
fun AccountDeleteReceiverDialog(
    dialog: AccountDeleteHandler.PendingDeleteDialog,
    onChoice: (AccountDeleteHandler.Choice) -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back goes to onDismiss, not onChoice(DISMISS), so the caller
    // gets no choice on that path. confirmButton is empty because the choice buttons sit in the
    // text slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${dialog.senderHandle} deleted their account") },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Each optional field and its trailing spacer are shown only when the field is
                // non-null, so a missing field leaves no gap. Spacing differs: 8dp after the new
                // userid and after the final words, 4dp after the reason.
                val rebranded = dialog.message.replacementUserid
                if (rebranded != null) {
                    Text(
                        text = "They've registered a new userid: $rebranded",
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                val reason = dialog.message.reason
                if (reason != null) {
                    Text(
                        text = "Reason: $reason",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(4.dp))
                }
                val finalWords = dialog.message.finalWords
                if (finalWords != null) {
                    Text(
                        text = "Final words: $finalWords",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                }
                Text(
                    text = "What would you like to do with their conversation history?",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The 12dp gap separates the question from the buttons. Inside the button column,
                // spacedBy adds 8dp between buttons.
                Spacer(Modifier.height(12.dp))
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Buttons follow the order of availableChoices, and a choice missing from that
                    // list gets no button. If the list holds only DISMISS, the body shows no
                    // buttons and "Decide later" is the only control.
                    for (choice in dialog.availableChoices) {
                        when (choice) {
                            AccountDeleteHandler.Choice.DISMISS -> Unit // shown via dismiss button
                            else -> {
                                // When defaultChoice is DISMISS or is not in availableChoices, no
                                // button matches it, so every button in the column is outlined.
                                val isHighlighted = choice == dialog.defaultChoice
                                if (isHighlighted) {
                                    Button(
                                        onClick = { onChoice(choice) },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        // The label gets replacementUserid so a RENAME button can
                                        // name its target. The other choices ignore it.
                                        Text(
                                            choiceLabel(choice, dialog.message.replacementUserid),
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                } else {
                                    OutlinedButton(
                                        onClick = { onChoice(choice) },
                                        modifier = Modifier.fillMaxWidth(),
                                    ) {
                                        Text(
                                            choiceLabel(choice, dialog.message.replacementUserid),
                                            modifier = Modifier.fillMaxWidth(),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(
                onClick = { onChoice(AccountDeleteHandler.Choice.DISMISS) },
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            ) {
                // This text is set here rather than through choiceLabel, so it has to be kept in
                // step with choiceLabel's DISMISS label by hand.
                Text("Decide later")
            }
        },
    )
}

/**
 * Maps each choice to its button text, and only RENAME depends on replacementUserid. For example,
 * RENAME with "nova42" gives "Rename in place → nova42", and RENAME with null gives "Rename in
 * place".
 */
private fun choiceLabel(
    choice: AccountDeleteHandler.Choice,
    replacementUserid: String?,
): String = when (choice) {
    AccountDeleteHandler.Choice.RENAME -> if (replacementUserid != null)
        "Rename in place → $replacementUserid" else "Rename in place"
    AccountDeleteHandler.Choice.DELETE -> "Delete contact + history"
    AccountDeleteHandler.Choice.ARCHIVE -> "Archive (keep history)"
    AccountDeleteHandler.Choice.TOMBSTONE -> "Keep contact, mark deleted"
    // The dialog body never calls this for DISMISS, because DISMISS is skipped there. The branch
    // is still needed because the when expression must cover every choice.
    AccountDeleteHandler.Choice.DISMISS -> "Decide later"
}
