package com.evlarix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.evlarix.android.net.DirectoryEntry

/** The Talk tab: contacts to talk to, the push-to-talk control, adding contacts, and the pending requests. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TalkTabContent(
    viewModel: EvlarixViewModel,
    onOpenMyLocationMap: () -> Unit,
    onComposeText: () -> Unit,
    onSendSos: () -> Unit,
    onOpenContact: (String) -> Unit = {},
) {
    val state by viewModel.state.collectAsState()
    val toggle = RecipientToggleReference(viewModel)
    var addUserid by rememberSaveable { mutableStateOf("") }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Contacts")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            contactEntries(state).forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(
                        selected = entry.userid in state.selectedRecipientIds,
                        onClick = { toggle(entry) },
                        label = { Text("${entry.handle} · ${if (entry.online) "online" else "offline"}") },
                    )
                    IconButton(
                        onClick = { onOpenContact(entry.userid) },
                        modifier = Modifier.semantics { contentDescription = "Details of ${entry.userid}" },
                    ) { Icon(Icons.Filled.Info, contentDescription = null) }
                }
            }
        }
        // Push to talk: hold to record, release to send.
        Image(
            painterResource(if (state.isRecording) R.drawable.ic_ptt_transmit else R.drawable.ic_ptt_idle),
            contentDescription = "Push to talk",
            modifier = Modifier.size(96.dp).pointerInput(viewModel) {
                detectTapGestures(onPress = {
                    viewModel.startRecording()
                    tryAwaitRelease()
                    viewModel.stopRecordingAndSend()
                })
            },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(addUserid, { addUserid = it }, label = { Text("Add contact by userid") }, singleLine = true)
            TextButton(onClick = { viewModel.addContact(addUserid) }) { Text("Add") }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(inviteCode, { inviteCode = it }, label = { Text("Invite code") }, singleLine = true)
            TextButton(onClick = { viewModel.redeemInvite(inviteCode) }) { Text("Redeem") }
        }
        Button(onClick = { viewModel.createInvite("") }) { Text("Invite by SMS") }
        state.addContactStatus?.let { Text(it) }
        state.incomingRequests.forEach { request ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${request.requesterHandle ?: request.requester} wants to connect", Modifier.weight(1f))
                TextButton(onClick = { viewModel.approveRequest(request.id) }) { Text("Approve") }
                TextButton(onClick = { viewModel.rejectRequest(request.id) }) { Text("Reject") }
            }
        }
        state.outgoingRequests.forEach { request ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Waiting for ${request.targetHandle ?: request.target}", Modifier.weight(1f))
                TextButton(onClick = { viewModel.cancelRequest(request.id) }) { Text("Cancel") }
            }
        }
    }
}

/** The contacts, with their directory entry when the directory lists them. */
private fun contactEntries(state: UiState): List<DirectoryEntry> =
    state.contactUserids.sorted().map { uid ->
        state.directory.firstOrNull { it.userid == uid } ?: DirectoryEntry(uid, uid, online = false)
    }
