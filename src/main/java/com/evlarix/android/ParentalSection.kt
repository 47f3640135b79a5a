/*
 * Renders the parental links from UiState. Parent rows each have an unlink button, and a text
 * field's typed userid goes to linkParent. Child rows each show how many approval requests involve
 * that child and pass the child's userid to onOpenChild. Every change goes through the view model,
 * and only the typed parent userid is kept locally.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Row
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

/**
 * The Talk tab's parental links: this identity's parents (link, unlink) and the children it
 * supervises, each with the count of requests waiting for its approval and a way to its detail.
 */
@Composable
fun ParentalSection(viewModel: EvlarixViewModel, state: UiState, onOpenChild: (String) -> Unit) {
    // Kept with rememberSaveable so it survives recreation; it is not cleared after Link, so the
    // typed userid stays in the field.
    var parent by rememberSaveable { mutableStateOf("") }
    Text("Parents")
    state.parentEntries.forEach { entry ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(entry.handle ?: entry.userid, Modifier.weight(1f))
            TextButton(onClick = { viewModel.unlinkParent(entry.userid) }) { Text("Unlink") }
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(parent, { parent = it }, label = { Text("Link a parent by userid") }, modifier = Modifier.weight(1f), singleLine = true)
        TextButton(onClick = { viewModel.linkParent(parent) }) { Text("Link") }
    }
    if (state.childrenEntries.isNotEmpty()) Text("Children")
    state.childrenEntries.forEach { child ->
        val waiting = state.parentApprovalRequests.count { child.userid == it.requester || child.userid == it.target }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The suffix appears only when waiting is above zero, so a child with no matching
            // requests shows just its handle or userid.
            Text((child.handle ?: child.userid) + if (waiting > 0) " · $waiting to approve" else "", Modifier.weight(1f))
            TextButton(onClick = { onOpenChild(child.userid) }) { Text("Open ${child.handle ?: child.userid}") }
        }
    }
}
