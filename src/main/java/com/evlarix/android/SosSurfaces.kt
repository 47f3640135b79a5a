/*
 * Renders the SOS surfaces: the Talk-tab control, the countdown before an SOS goes out, other
 * users' incoming alerts, and the dialog for joining a group with unconnected members. SosControl
 * shows one surface by priority. A running countdown comes first, then a pending circle choice,
 * then the trigger or active surface that resolveSosTriggerSurface and resolveSosActiveSurface
 * pick from local expand state. Send SOS goes to onSendSos, while confirm, cancel, circle choice
 * and stop go to the view model. Only the expand states and the countdown's measured position are
 * kept in composition.
 */
package com.evlarix.android

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.evlarix.android.blurt.SosFlows
import com.evlarix.android.sos.SosAudioPolicy
import com.evlarix.android.ui.ConfirmAnchorSide
import com.evlarix.android.ui.SosActiveState
import com.evlarix.android.ui.SosActiveSurface
import com.evlarix.android.ui.SosTriggerState
import com.evlarix.android.ui.SosTriggerSurface
import com.evlarix.android.ui.isConfirmTapAccepted
import com.evlarix.android.ui.resolveSosActiveSurface
import com.evlarix.android.ui.resolveSosTriggerSurface
import com.evlarix.android.ui.sosConfirmButtonPlacement

// Rendered height of the confirm row, for the placement rule.
private const val CONFIRM_ROW_HEIGHT_DP = 56

/**
 * The SOS control on the Talk tab: the trigger (compact pill, then the SOS button that calls
 * [onSendSos]), the circle choice, the countdown with its confirm and cancel, and the active SOS
 * with its turn-off confirmation.
 */
@Composable
fun SosControl(state: UiState, viewModel: EvlarixViewModel, onSendSos: () -> Unit) {
    // Plain remember, not saveable, so the expanded trigger and the turn-off prompt fall back to
    // collapsed when this leaves composition.
    var trigger by remember { mutableStateOf(SosTriggerState.Collapsed) }
    var active by remember { mutableStateOf(SosActiveState.Pill) }
    val countdown = state.sosCountdown
    val choices = state.sosCircleChoices
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Order matters: a countdown hides any circle choice, and both hide the trigger and active
        // surfaces.
        when {
            // The group name is looked up by id among state.groups; when none matches, the
            // countdown names the circle generically.
            countdown != null -> SosCountdownContent(countdown, state.groups.firstOrNull { it.groupId == countdown.groupId }?.name, viewModel)
            choices != null -> {
                Text("Send the SOS to:")
                choices.forEach { choice -> Button(onClick = { viewModel.chooseSosCircle(choice.groupId) }) { Text(choice.groupName) } }
                TextButton(onClick = viewModel::cancelSos) { Text("Cancel") }
            }
            else -> when (resolveSosTriggerSurface(state.sosActive, trigger)) {
                // Tapping the pill only expands local state; nothing is sent until the expanded
                // button is pressed.
                SosTriggerSurface.COMPACT_PILL -> OutlinedButton(onClick = { trigger = trigger.expand() }) { Text("SOS") }
                SosTriggerSurface.EXPANDED_BUTTON -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Collapses before calling onSendSos, so the trigger is back to the pill
                    // whatever onSendSos goes on to show.
                    Button(
                        onClick = {
                            trigger = trigger.collapse()
                            onSendSos()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                    ) { Text("Send SOS") }
                    TextButton(onClick = { trigger = trigger.collapse() }) { Text("Close") }
                }
                SosTriggerSurface.ACTIVE_BANNER -> when (resolveSosActiveSurface(active)) {
                    // On the discreet screen the active pill is a plain text button reading only
                    // On, without the group name or error colour.
                    SosActiveSurface.ACTIVE_PILL -> if (state.sosDiscreetScreen) {
                        TextButton(onClick = { active = active.expandConfirm() }) { Text("On") }
                    } else {
                        Button(
                            onClick = { active = active.expandConfirm() },
                            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
                        ) { Text("SOS active · ${state.sosActiveGroupName.orEmpty()}") }
                    }
                    SosActiveSurface.TURN_OFF_CONFIRM -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(if (state.sosDiscreetScreen) "Turn off?" else "Turn off the SOS?")
                        // Collapses the local prompt before asking the view model to stop, so the
                        // prompt closes even before sosActive turns false.
                        TextButton(onClick = {
                            active = active.collapse()
                            viewModel.stopSos()
                        }) { Text("Turn off") }
                        TextButton(onClick = { active = active.collapse() }) { Text("Keep on") }
                    }
                }
            }
        }
        // Shown only while the SOS is active in MANUAL audio mode; its label follows
        // sosManualRecording.
        if (state.sosActive && state.sosAudioMode == SosAudioPolicy.SosAudioMode.MANUAL) {
            OutlinedButton(onClick = viewModel::toggleSosManualRecording) {
                Text(if (state.sosManualRecording) "Send recording" else "Record audio")
            }
        }
        // The discreet screen shows nothing that names the SOS while it is active.
        if (!(state.sosActive && state.sosDiscreetScreen)) {
            state.sosStatus?.let { Text(it) }
            // The clip count needs an audio mode, so with sosAudioMode null it stays hidden.
            if (state.sosActive && state.sosAudioMode != null) Text("Audio clips sent: ${state.sosAudioClipsSent}")
        }
    }
}

/** The armed countdown; its confirm row opens below or above it by the placement rule, and ignores early taps. */
@Composable
private fun SosCountdownContent(countdown: SosFlows.SosCountdown, groupName: String?, viewModel: EvlarixViewModel) {
    // Taken once when the countdown first composes. isConfirmTapAccepted compares it with the tap
    // time, so a tap too soon after the countdown appears does nothing.
    val shownAt = remember { SystemClock.uptimeMillis() }
    // The countdown block's top and height in dp, recorded from the first layout pass only; it is
    // null until then.
    var anchor by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    val density = LocalDensity.current
    val hostHeight = LocalConfiguration.current.screenHeightDp
    // sosConfirmButtonPlacement decides the side and gap from the block's measured top and height,
    // the row height and the screen height, all in dp.
    val placement = anchor?.let { (top, height) -> sosConfirmButtonPlacement(top, height, CONFIRM_ROW_HEIGHT_DP, hostHeight) }
    val confirmRow = @Composable {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { if (isConfirmTapAccepted(shownAt, SystemClock.uptimeMillis())) viewModel.confirmSos() },
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) { Text("Confirm SOS") }
            OutlinedButton(onClick = viewModel::cancelSos) { Text("Cancel") }
        }
    }
    // Only an ABOVE placement puts the row before the countdown, with the gap between them.
    if (placement?.side == ConfirmAnchorSide.ABOVE) {
        confirmRow()
        Spacer(Modifier.height(placement.gapDp.dp))
    }
    Column(
        Modifier.fillMaxWidth().onGloballyPositioned { coords ->
            if (anchor == null) {
                // positionInRoot and size are in pixels. Both are converted to dp and truncated to
                // Int to match hostHeight and CONFIRM_ROW_HEIGHT_DP; e.g. at density 2.0, a top of
                // 401 px and a height of 120 px give (200, 60).
                with(density) { anchor = coords.positionInRoot().y.toDp().value.toInt() to coords.size.height.toDp().value.toInt() }
            }
        },
    ) {
        val target = groupName?.let { "“$it”" } ?: "your circle"
        // Once the countdown has expired, the text asks for confirmation instead of showing the
        // seconds left.
        Text(
            if (countdown.isExpired) "Confirm to alert $target." else "SOS to $target in ${countdown.secondsRemaining} s",
            style = MaterialTheme.typography.titleMedium,
        )
        LinearProgressIndicator(progress = { countdown.fractionElapsed }, modifier = Modifier.fillMaxWidth())
    }
    // Also covers the first frame before measuring: with placement null the row goes below with a
    // gap of 0 dp.
    if (placement == null || placement.side == ConfirmAnchorSide.BELOW) {
        Spacer(Modifier.height((placement?.gapDp ?: 0).dp))
        confirmRow()
    }
}

/** Others' SOS alerts, loud on every screen while they last. */
@Composable
fun IncomingSosAlerts(alerts: List<IncomingSosAlert>) {
    // One error-coloured card per alert, in list order; an empty list draws nothing.
    alerts.forEach { alert ->
        Card(
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
        ) {
            Column(Modifier.padding(12.dp)) {
                Text("SOS from ${alert.fromHandle}", style = MaterialTheme.typography.headlineSmall)
                alert.message?.let { Text(it) }
                val where = alert.location
                // Accuracy, when present, is cut to whole metres; e.g. 12.7 becomes ±12 m.
                Text(
                    if (where == null) {
                        "Location unknown"
                    } else {
                        "At ${where.latitude}, ${where.longitude}" + (where.accuracyM?.let { " (±${it.toInt()} m)" } ?: "")
                    },
                )
            }
        }
    }
}

/** The consent asked when a group arrives with members this user is not connected with. */
@Composable
fun GroupRequestDialog(viewModel: EvlarixViewModel, request: PendingGroupRequest) {
    // Dismissing the dialog, e.g. by tapping outside it, declines the request just as the Decline
    // button does.
    AlertDialog(
        onDismissRequest = viewModel::declinePendingGroupRequest,
        title = { Text("Join “${request.groupName}”?") },
        text = {
            Text(
                "${request.fromHandle} added you to this group. You are not connected with " +
                    request.missing.joinToString { it.displayName } + " yet; joining asks them to connect.",
            )
        },
        confirmButton = { TextButton(onClick = viewModel::approvePendingGroupRequest) { Text("Join") } },
        dismissButton = { TextButton(onClick = viewModel::declinePendingGroupRequest) { Text("Decline") } },
    )
}
