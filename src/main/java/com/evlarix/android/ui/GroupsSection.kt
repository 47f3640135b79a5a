/*
 * Shows the user's contact groups in Settings, with an Edit button on owned groups and a
 * name-and-members editor saved through the view model. The editor is prefilled from the group
 * whose id matches currentGroupId, or left blank for a new group. Local drafts are reset whenever
 * that open group changes.
 */
package com.evlarix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlarix.android.EvlarixViewModel
import com.evlarix.android.blurt.SafetyCircleSetup

/**
 * The Settings section for contact groups: the groups, and an editor for a new group or the open
 * one ([com.evlarix.android.UiState.currentGroupId]) this user owns. Folded to its summary until tapped.
 */
@Composable
fun GroupsSection(viewModel: EvlarixViewModel) {
    val state by viewModel.state.collectAsState()
    // Without an identity nothing is drawn.
    val me = state.identity?.userid ?: return
    var section by remember { mutableStateOf(GroupsSectionState.Collapsed) }
    val open = state.groups.firstOrNull { it.groupId == state.currentGroupId }
    // Keyed on open, so picking another group or "New group" throws away unsaved edits.
    var name by remember(open) { mutableStateOf(open?.name.orEmpty()) }
    // The user's own userid is removed, so they never appear as a chip to toggle.
    var selected by remember(open) { mutableStateOf(open?.members?.map { it.userid }?.filter { it != me }?.toSet() ?: emptySet()) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        val circleName = SafetyCircleSetup.resolveCurrentSosGroup(state.groups)?.name
        TextButton(onClick = { section = section.toggle() }) { Text("Groups: " + groupsSectionSummary(state.groups.size, circleName)) }
        // When folded, only the summary button is drawn.
        if (!section.expanded) return@Column
        state.groups.forEach { group ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${group.name} · ${group.members.size} members", Modifier.weight(1f))
                // Edit appears only for groups this user owns.
                if (group.ownerUserid == me) TextButton(onClick = { viewModel.openGroup(group.groupId) }) { Text("Edit") }
            }
        }
        if (open != null) TextButton(onClick = { viewModel.openGroup(null) }) { Text("New group") }
        OutlinedTextField(name, { name = it }, label = { Text("Group name") }, singleLine = true)
        // Selected members are merged with contacts, so a member who is no longer a contact still
        // has a chip to remove.
        MemberChips(state, selected + state.contactUserids, selected) { selected = it }
        Button(onClick = { viewModel.saveGroup(name, selected) }) { Text("Save group") }
    }
}
