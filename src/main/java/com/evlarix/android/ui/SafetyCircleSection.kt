/*
 * Edits the safety circle that SafetyCircleSetup resolves from the groups, plus the SOS audio and
 * discreet-screen options. Name, members and the 15-second clip choice are local drafts keyed on
 * the circle and sent only by Save. The two evidence and discreet switches write to the view model
 * as soon as they are flipped. MemberChips is also used by the groups section.
 */
package com.evlarix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.evlarix.android.EvlarixViewModel
import com.evlarix.android.SwitchRow
import com.evlarix.android.UiState
import com.evlarix.android.blurt.SafetyCircleSetup

/**
 * The Settings section for the safety circle (who an SOS alerts) and the SOS options: audio
 * evidence and the discreet screen. Folded to its one-line summary until tapped.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SafetyCircleSection(viewModel: EvlarixViewModel) {
    val state by viewModel.state.collectAsState()
    val me = state.identity?.userid ?: return
    val circle = SafetyCircleSetup.resolveCurrentSosGroup(state.groups)
    var section by remember { mutableStateOf(SosSectionState.Collapsed) }
    // Keyed on circle, so a saved or changed circle resets the name, selection and 15-second
    // drafts.
    var name by remember(circle) { mutableStateOf(circle?.name.orEmpty()) }
    var selected by remember(circle) { mutableStateOf(SafetyCircleSetup.initialSelection(circle, me)) }
    var every15s by remember(circle) { mutableStateOf(circle?.sosAudioEvery15s ?: false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Counts members other than the user for the summary.
        val others = circle?.members?.count { it.userid != me } ?: 0
        TextButton(onClick = { section = section.toggle() }) { Text("Safety circle: " + sosSectionSummary(circle?.name, others)) }
        if (!section.expanded) return@Column
        OutlinedTextField(name, { name = it }, label = { Text("Circle name") }, singleLine = true)
        MemberChips(state, selected + state.contactUserids, selected) { selected = it }
        // Applied at once, unlike the drafts, which wait for Save.
        SwitchRow("Record audio evidence during an SOS", state.sosAudioEvidenceEnabled, viewModel::setSosAudioEvidenceEnabled)
        // Hidden while evidence is off, but every15s is still passed to saveSafetyCircle.
        if (state.sosAudioEvidenceEnabled) SwitchRow("Send a clip every 15 s", every15s) { every15s = it }
        SwitchRow("Discreet screen during an SOS", state.sosDiscreetScreen, viewModel::setSosDiscreetScreen)
        Button(onClick = { viewModel.saveSafetyCircle(name, selected, every15s) }) { Text("Save safety circle") }
    }
}

/** One chip per [candidates] userid (its handle when the directory knows it), toggling it in [selected]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun MemberChips(state: UiState, candidates: Set<String>, selected: Set<String>, onChange: (Set<String>) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // Sorted so chips keep a stable order. A tap toggles one userid: with {a} selected,
        // tapping b sends {a, b}, and tapping a sends {}.
        candidates.sorted().forEach { userid ->
            FilterChip(
                selected = userid in selected,
                onClick = { onChange(if (userid in selected) selected - userid else selected + userid) },
                label = { Text(state.directory.firstOrNull { it.userid == userid }?.handle ?: userid) },
            )
        }
    }
}

