/*
 * Shows the channels from UiState, with at most one opened at a time to list its members, an
 * invite field for admins and a leave button; below them it offers creating a channel and
 * answering received invites. The typed text, the privacy toggle and the opened id are local
 * saveable state. Every button calls EvlarixViewModel directly, and the list redraws from whatever
 * state.channels and state.channelInvites hold next.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.evlarix.android.blurt.ChannelFlows

/**
 * The Talk tab's channels: the channels this identity is in (tap one to open it), the open
 * channel's members with invite and leave, creating a channel, and the invites received.
 */
@Composable
fun ChannelsSection(viewModel: EvlarixViewModel, state: UiState) {
    // These three inputs survive rotation through rememberSaveable, and none of the buttons below
    // clears them, so typed text stays after Create or Invite.
    var channelName by rememberSaveable { mutableStateOf("") }
    var isPrivate by rememberSaveable { mutableStateOf(true) }
    var invitee by rememberSaveable { mutableStateOf("") }
    // The channel opened here; null = none.
    var opened by rememberSaveable { mutableStateOf<String?>(null) }
    Text("Channels")
    state.channels.forEach { channel ->
        val key = if (ChannelFlows.hasContentKey(channel)) "key held" else "no key yet"
        // takeIf turns a tap on the already opened channel into null, so the button toggles:
        // tapping a closed channel opens it, and tapping the open one closes it.
        TextButton(onClick = { opened = channel.id.takeIf { it != opened } }) {
            Text("${channel.name} · ${channel.myRole.wire} · $key")
        }
    }
    // When no channel in the list has the opened id (for example after leaving it), nothing is
    // drawn here, although opened keeps that id.
    state.channels.firstOrNull { it.id == opened }?.let { channel ->
        Text("Members: " + channel.members.joinToString { "${it.userid} (${it.role.wire})" })
        // Only the invite row depends on the role; the member list and the Leave button show for
        // every role.
        if (ChannelFlows.canAdminister(channel.myRole)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(invitee, { invitee = it }, label = { Text("Invite to ${channel.name} by userid") }, modifier = Modifier.weight(1f), singleLine = true)
                TextButton(onClick = { viewModel.inviteToChannel(channel.id, invitee) }) { Text("Invite") }
            }
        }
        TextButton(onClick = { viewModel.leaveChannel(channel.id) }) { Text("Leave ${channel.name}") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(channelName, { channelName = it }, label = { Text("New channel name") }, modifier = Modifier.weight(1f), singleLine = true)
        FilterChip(selected = isPrivate, onClick = { isPrivate = !isPrivate }, label = { Text("Private") })
        // The name and flag are passed exactly as typed; no check for an empty name happens here.
        TextButton(onClick = { viewModel.createChannel(channelName, isPrivate) }) { Text("Create") }
    }
    state.channelInvites.forEach { invite ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the handle or channel name is null, the raw inviter id and channel id are shown
            // instead.
            Text("${invite.inviterHandle ?: invite.inviter} invites you to ${invite.channelName ?: invite.channelId}", Modifier.weight(1f))
            TextButton(onClick = { viewModel.resolveChannelInvite(invite.id, accept = true) }) { Text("Join") }
            TextButton(onClick = { viewModel.resolveChannelInvite(invite.id, accept = false) }) { Text("Decline") }
        }
    }
}
