package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice

/** One contact: presence, a pending account-delete decision, how their blurts alert and sound, block / unblock. */
@Composable
fun UserDetailScreen(viewModel: EvlarixViewModel, userid: String, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    val entry = state.directory.firstOrNull { it.userid == userid }
    val override = state.perUserNotification[userid] ?: PerUserNotificationOverride()
    val blocked = userid in state.blockedUserids
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("${entry?.handle ?: userid} ($userid)")
        Text(state.contactStatus[userid] ?: "offline")
        if (blocked) Text("Blocked")
        if (viewModel.isAccountDeletePending(userid)) {
            Button(onClick = { viewModel.reofferAccountDelete(userid) }) { Text("Decide about their deleted account") }
        }
        Text("Incoming blurts from this contact")
        Row(verticalAlignment = Alignment.CenterVertically) {
            FilterChip(
                selected = override.behavior == null,
                onClick = { viewModel.setPerUserNotification(userid, override.copy(behavior = null)) },
                label = { Text("As in Settings") },
            )
        }
        IncomingBlurtBehavior.entries.forEach { behavior ->
            FilterChip(
                selected = override.behavior == behavior,
                onClick = { viewModel.setPerUserNotification(userid, override.copy(behavior = behavior)) },
                label = { Text(behavior.label) },
            )
        }
        Text("Alert sound for this contact")
        FilterChip(
            selected = override.sound == null,
            onClick = { viewModel.setPerUserNotification(userid, override.copy(sound = null)) },
            label = { Text("Sound as in Settings") },
        )
        NotificationSoundChoice.entries.forEach { sound ->
            FilterChip(
                selected = override.sound == sound,
                onClick = { viewModel.setPerUserNotification(userid, override.copy(sound = sound)) },
                label = { Text(sound.label) },
            )
        }
        FilterChip(
            selected = userid in state.locationSharedWith,
            onClick = { viewModel.setLocationSharedWith(userid, userid !in state.locationSharedWith) },
            label = { Text("May get my location on request") },
        )
        Button(onClick = { if (blocked) viewModel.unblock(userid) else viewModel.block(userid) }) {
            Text(if (blocked) "Unblock" else "Block")
        }
    }
}
