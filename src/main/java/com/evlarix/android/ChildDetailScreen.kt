/*
 * Shows one supervised child's contacts and the contact requests waiting for a parent, loaded
 * through the view model's suspending childContacts call. The heading's handle comes from
 * UiState.childrenEntries, and the contact lists come from a produceState load. Approve and Reject
 * call the view model. Any change to state.parentApprovalRequests restarts the load, so a decision
 * that alters that list refreshes this view.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlarix.android.net.EvlarixClient

/** A supervised child: its contacts and the contact requests waiting for a parent's decision. */
@Composable
fun ChildDetailScreen(viewModel: EvlarixViewModel, childUserid: String, onBack: () -> Unit) {
    val state by viewModel.state.collectAsState()
    // This is null when the child isn't in childrenEntries; the heading then shows the bare userid
    // twice.
    val child = state.childrenEntries.firstOrNull { it.userid == childUserid }
    // Loaded again whenever the parent's pending approvals change (a new request, a decision).
    val view by produceState<EvlarixClient.ChildContactView?>(null, childUserid, state.parentApprovalRequests) {
        // produceState cancels and restarts this block whenever childUserid or the approvals list
        // changes. The previous value stays on screen until the new call returns, so "Loading…"
        // appears only before the first result.
        value = viewModel.childContacts(childUserid)
    }
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onBack) { Text("Back") }
        Text("${child?.handle ?: childUserid} ($childUserid)")
        // Copying to a local lets the smart cast to non-null hold for the rest of the column.
        val current = view
        if (current == null) {
            Text("Loading…")
            // This only ends the Column's content early; the Back button and the heading above are
            // already drawn.
            return@Column
        }
        Text("Contacts")
        if (current.contacts.isEmpty()) Text("No contacts yet")
        current.contacts.forEach { Text("${it.handle ?: it.userid} (${it.userid})") }
        Text("Waiting for a parent")
        if (current.pendingParent.isEmpty()) Text("Nothing to approve")
        // Each request shows handles when known, else the raw userids, as requester → target.
        current.pendingParent.forEach { request ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${request.requesterHandle ?: request.requester} → ${request.targetHandle ?: request.target}", Modifier.weight(1f))
                TextButton(onClick = { viewModel.approveAsParent(request.id) }) { Text("Approve") }
                TextButton(onClick = { viewModel.rejectAsParent(request.id) }) { Text("Reject") }
            }
        }
    }
}
