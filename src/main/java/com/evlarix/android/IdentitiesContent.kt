/*
 * Provides the identity management UI: a collapsible switcher over the stored identities, confirm
 * dialogs for removing one from the phone or deleting the active account, a card for an active
 * identity the relay no longer knows, and a crash banner. Dialog visibility lives in local Compose
 * state. Each confirmed action is a single call to EvlarixViewModel. RemoveIdentityDialog is
 * shared by the switcher and the not-found card, and each passes its own note.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The identity switcher: every identity on the phone with its unread count, switching to one,
 * adding one, removing one from the phone, and deleting the active account.
 */
@Composable
internal fun IdentitySwitcher(viewModel: EvlarixViewModel, state: UiState) {
    // open and deleting survive rotation through rememberSaveable. removing holds a StoredIdentity
    // with plain remember, so a pending remove dialog closes on rotation.
    var open by rememberSaveable { mutableStateOf(false) }
    var removing by remember { mutableStateOf<StoredIdentity?>(null) }
    var deleting by rememberSaveable { mutableStateOf(false) }
    // In this composable the queue counts are refreshed only as the list opens, so the unread
    // numbers are as of that tap.
    TextButton(onClick = {
        open = !open
        if (open) viewModel.refreshAllIdentityQueueCounts()
    }) { Text("Identities") }
    if (open) {
        Column(Modifier.padding(horizontal = 8.dp)) {
            state.identities.forEach { stored ->
                val active = stored.id == state.activeIdentityId
                // An identity with no count entry gets an empty suffix rather than "0 unread".
                val unread = state.identityQueueCounts[stored.id]?.let { " · $it unread" }.orEmpty()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The active identity shows "· active" in place of its unread count.
                    Text("${stored.handle} (${stored.userid})${if (active) " · active" else unread}", Modifier.weight(1f))
                    // The active identity gets no Switch or Remove here; removing it is offered
                    // only from IdentityNotFoundCard.
                    if (!active) {
                        // The list collapses before the switch is requested.
                        TextButton(onClick = {
                            open = false
                            viewModel.switchIdentity(stored.id)
                        }) { Text("Switch to ${stored.handle}") }
                        TextButton(onClick = { removing = stored }) { Text("Remove ${stored.handle}") }
                    }
                }
            }
            Row {
                // With addingIdentity set, MainShell shows the registration form instead of the
                // tabs until it is cleared.
                TextButton(onClick = { viewModel.setAddingIdentity(true) }) { Text("Add identity") }
                TextButton(onClick = { deleting = true }) { Text("Delete my account") }
            }
        }
    }
    // This note tells the user the relay account is deleted too, unlike the not-found card's note.
    removing?.let { stored ->
        RemoveIdentityDialog(
            stored,
            note = "Its account on ${stored.serverUrl} is deleted too.",
            onRemove = { viewModel.removeIdentity(stored.id) },
            onDismiss = { removing = null },
        )
    }
    // The dialog clears deleting through onDismiss, both on Cancel and after a confirmed delete.
    if (deleting) DeleteAccountDialog(viewModel, state) { deleting = false }
}

/** Asks before [stored] is removed from this phone. */
@Composable
internal fun RemoveIdentityDialog(stored: StoredIdentity, note: String, onRemove: () -> Unit, onDismiss: () -> Unit) {
    // Confirming runs onRemove and then onDismiss, so the caller's flag that opened the dialog is
    // cleared in the same tap.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Remove ${stored.handle} (${stored.userid}) from this phone?") },
        text = { Text(note) },
        confirmButton = {
            TextButton(onClick = {
                onRemove()
                onDismiss()
            }) { Text("Remove") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Confirms deleting the active account, with what the contacts' notice carries. */
@Composable
private fun DeleteAccountDialog(viewModel: EvlarixViewModel, state: UiState, onDismiss: () -> Unit) {
    // Blank fields are passed as empty strings; all three fields survive rotation while the dialog
    // is open.
    var reason by rememberSaveable { mutableStateOf("") }
    var replacement by rememberSaveable { mutableStateOf("") }
    var finalWords by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Delete ${state.identity?.handle} (${state.identity?.userid})?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Your contacts are told first; then the relay deletes the account and this phone forgets it.")
                OutlinedTextField(reason, { reason = it }, label = { Text("Reason (optional)") }, singleLine = true)
                OutlinedTextField(replacement, { replacement = it }, label = { Text("Your new userid (optional)") }, singleLine = true)
                OutlinedTextField(finalWords, { finalWords = it }, label = { Text("Final words (optional)") })
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.deleteAccount(reason, replacement, finalWords)
                onDismiss()
            }) { Text("Delete account") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** The card shown when the relay no longer knows the active identity, with its remove dialog. */
@Composable
internal fun IdentityNotFoundCard(uiState: State<UiState>, viewModel: EvlarixViewModel) {
    // This flag is saveable, so the remove dialog stays open across rotation.
    val removeActiveDialogOpen = rememberSaveable { mutableStateOf(false) }
    Card(
        Modifier.fillMaxWidth().padding(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        IdentityNotFoundContent(uiState, viewModel, removeActiveDialogOpen)
    }
    // If no stored identity matches activeIdentityId, the dialog isn't drawn even when the flag is
    // set.
    val active = uiState.value.identities.firstOrNull { it.id == uiState.value.activeIdentityId }
    if (removeActiveDialogOpen.value && active != null) {
        RemoveIdentityDialog(
            active,
            note = "The server no longer knows it; its inbox and keys on this phone are deleted.",
            onRemove = { viewModel.removeIdentity(active.id) },
            onDismiss = { removeActiveDialogOpen.value = false },
        )
    }
}

/** The crash banner while the last crash's trace is new, and the trace when asked for. */
@Composable
internal fun CrashBanner(viewModel: EvlarixViewModel) {
    val store = viewModel.crashTraces
    // Without a stored trace nothing is drawn at all, neither the banner nor the trace dialog.
    val trace = store.trace ?: return
    val viewTraceRequested = rememberSaveable { mutableStateOf(false) }
    // Only the banner depends on shouldShowBanner for the running VERSION_CODE; the trace dialog
    // below depends only on viewTraceRequested.
    if (store.shouldShowBanner(BuildConfig.VERSION_CODE)) {
        Card(
            Modifier.fillMaxWidth().padding(8.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) {
            // CrashBannerColumnContent receives viewTraceRequested, the same state that opens the
            // dialog below.
            with(CrashBannerColumnContent(store, trace, viewTraceRequested)) { invoke() }
        }
    }
    if (viewTraceRequested.value) {
        // The trace text scrolls inside the dialog, and both dismissing and Close clear the
        // request flag.
        AlertDialog(
            onDismissRequest = { viewTraceRequested.value = false },
            title = { Text("Crash trace") },
            text = { Text(trace, Modifier.verticalScroll(rememberScrollState())) },
            confirmButton = { TextButton(onClick = { viewTraceRequested.value = false }) { Text("Close") } },
        )
    }
}
