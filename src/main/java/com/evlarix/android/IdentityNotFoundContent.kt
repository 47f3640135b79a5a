/*
 * Renders the body of an error card for an identity the server no longer knows. The text is built
 * from values read from `uiState` during composition. The first button only raises the
 * caller-owned `removeActiveDialogOpen` flag and performs no removal itself. The second button
 * looks up the stored identity by `activeIdentityId` and asks `viewModel` to switch only when a
 * match exists.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Card content shown when the current identity is no longer registered on
 * the server. Offers removing the identity (opens the remove dialog) or
 * switching back to the active identity.
 */
@Composable
internal fun ColumnScope.IdentityNotFoundContent(
    uiState: State<UiState>,
    viewModel: EvlarixViewModel,
    removeActiveDialogOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses the on-error-container colour, so it presumes the caller places this inside an
        // error-container surface.
        Text(
            text = "Identity not found on server",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(4.dp))
        // `identity` may be null. With null, the message reads "this identity (?) isn't registered
        // on …", so the text never renders a literal "null" for handle or user id.
        val active = uiState.value.identity
        // serverUrl is interpolated as-is.
        Text(
            text = "${active?.handle ?: "this identity"} (${active?.userid ?: "?"}) isn't registered on ${uiState.value.serverUrl} anymore.  The server may have been reset.  Remove this identity from the phone so you can register a fresh one.",
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodySmall,
        )
        // The spacing is wider here than above, separating the explanation from the action row.
        Spacer(Modifier.height(8.dp))
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Setting the flag to true is the only effect. Whoever observes
            // `removeActiveDialogOpen` must show the dialog and reset the flag.
            Button(
                onClick = { removeActiveDialogOpen.value = true },
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = MaterialTheme.colorScheme.onError,
                ),
            ) {
                Text("Remove this identity")
            }
            // The 8dp gap keeps the two buttons from touching in the horizontal row.
            Spacer(Modifier.width(8.dp))
            OutlinedButton(
                onClick = {
                    // Look up the stored identity matching the active id and switch to it
                    val activeId = uiState.value.activeIdentityId
                    val stored = uiState.value.identities.firstOrNull { it.id == activeId }
                    if (stored != null) {
                        // `stored.id` equals `activeId` here, so this requests a switch to the
                        // active id. When `activeIdentityId` matches no entry in `identities`, the
                        // click does nothing.
                        viewModel.switchIdentity(stored.id)
                    }
                },
            ) {
                Text("Switch to the active identity instead")
            }
        }
    }
}
