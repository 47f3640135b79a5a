/*
 * Lays out the Talk tab as one scrolling column built from the view model's state. It holds the
 * SOS control, the sponsor banner, the contact chips, the push-to-talk button, contact adding and
 * invites, and pending connection requests, followed by the channels, parental links and location
 * controls. Actions go to the view model, except navigation, which goes to the lambdas the caller
 * passes in. Opening the tab, or a change of the signed-in userid, reloads the ad and the
 * directory. contactEntries joins the contact list with that directory to show who is online.
 */
package com.evlarix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.imageLoader
import com.evlarix.android.net.DirectoryEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The Talk tab: the sponsor banner, contacts to talk to, the push-to-talk control, adding contacts, and the pending requests. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TalkTabContent(
    viewModel: EvlarixViewModel,
    onOpenMyLocationMap: () -> Unit,
    onComposeText: () -> Unit,
    onSendSos: () -> Unit,
    onOpenContact: (String) -> Unit = {},
    onOpenChild: (String) -> Unit = {},
) {
    // Collected once here and passed down, so every section below renders from the same snapshot.
    val state by viewModel.state.collectAsState()
    // Created anew on each recomposition, and invoked with a directory entry when its chip is
    // clicked.
    val toggle = RecipientToggleReference(viewModel)
    // Typed text for the add and redeem fields; it is saveable and is not cleared after the
    // buttons are pressed.
    var addUserid by rememberSaveable { mutableStateOf("") }
    var inviteCode by rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SosControl(state, viewModel, onSendSos)
        // Keyed on the userid, so it also runs when the identity first appears or changes, and it
        // is cancelled if the tab leaves composition mid-load.
        LaunchedEffect(state.identity?.userid) {
            // The ad refresh is called first, and the directory reload starts only after that call
            // returns.
            viewModel.refreshAd()
            // Who is online: reloaded each time the tab shows.
            withContext(Dispatchers.IO) { viewModel.refreshDirectory() }
        }
        AdBanner(state.currentAd, viewModel)
        Text("Contacts")
        FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Chips are sorted by userid and include every contact, whether or not the directory
            // lists it.
            contactEntries(state).forEach { entry ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Selection is read back from selectedRecipientIds, so the chip reflects
                    // whatever the view model keeps after the toggle.
                    FilterChip(
                        selected = entry.userid in state.selectedRecipientIds,
                        onClick = { toggle(entry) },
                        label = { Text("${entry.handle} · ${if (entry.online) "online" else "offline"}") },
                    )
                    // The info button opens the contact's details by userid, separately from the
                    // chip's select toggle.
                    IconButton(
                        onClick = { onOpenContact(entry.userid) },
                        modifier = Modifier.semantics { contentDescription = "Details of ${entry.userid}" },
                    ) { Icon(Icons.Filled.Info, contentDescription = null) }
                }
            }
        }
        Button(onClick = onComposeText) { Text("Text") }
        // Push to talk: hold to record, release to send. The word on it reads on both colours.
        Box(contentAlignment = Alignment.Center) {
            Image(
                painterResource(if (state.isRecording) R.drawable.ic_ptt_transmit else R.drawable.ic_ptt_idle),
                contentDescription = "Push to talk",
                modifier = Modifier.size(96.dp).pointerInput(viewModel) {
                    // Recording starts on press. tryAwaitRelease suspends until the finger lifts
                    // or the gesture is cancelled, and its result is not checked, so a cancelled
                    // press also reaches stopRecordingAndSend.
                    detectTapGestures(onPress = {
                        viewModel.startRecording()
                        tryAwaitRelease()
                        viewModel.stopRecordingAndSend()
                    })
                },
            )
            Text(if (state.isRecording) "Release\nto send" else "Hold to\ntalk", color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }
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
                // Adds the group name only for requests introduced through a group; otherwise the
                // suffix is empty.
                val via = request.introducedViaGroup?.let { " (via group “${it.name}”)" }.orEmpty()
                // Falls back to the raw userid when no handle is known, as the outgoing rows below
                // do.
                Text("${request.requesterHandle ?: request.requester} wants to connect$via", Modifier.weight(1f))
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
        ChannelsSection(viewModel, state)
        ParentalSection(viewModel, state, onOpenChild)
        LocationControls(viewModel, state, onOpenMyLocationMap)
    }
}

/** Location: ask the selected contacts, answer requests, the reply toggle, live location, the map. */
@Composable
private fun ColumnScope.LocationControls(viewModel: EvlarixViewModel, state: UiState, onOpenMyLocationMap: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Sends one location request per selected contact, and stays disabled while none is
        // selected.
        Button(
            onClick = { state.selectedRecipientIds.forEach(viewModel::requestLocation) },
            enabled = state.selectedRecipientIds.isNotEmpty(),
        ) { Text("Ask for location") }
        Button(onClick = onOpenMyLocationMap) { Text("My location") }
    }
    if (state.pendingLocationFollowup) Text("Waiting for a location reply…")
    // Pings received but not yet answered, each shown with PendingPingCard and a deny button; deny
    // passes both the sender's userid and the ping id.
    state.inbox.filter { it.pingReceived && !it.pingResponded }.forEach { ping ->
        PendingPingCard(viewModel, ping)
        TextButton(onClick = { viewModel.denyLocationRequest(ping.fromUserid, ping.id) }) { Text("Deny ${ping.fromHandle}") }
    }
    // The chip's selection comes from state.locationOn, and a click asks the view model for the
    // opposite value.
    FilterChip(
        selected = state.locationOn,
        onClick = { viewModel.setLocationOn(!state.locationOn) },
        label = { Text("Answer location requests from permitted contacts") },
    )
    Button(onClick = viewModel::openLiveLocationDialog) {
        Text(if (state.liveLocationStreaming) "Live location: on" else "Live location")
    }
    if (state.liveLocationStreaming) {
        // Recipients are sorted so the line keeps a stable order; the last sent coordinates are
        // appended only when liveLocationLastSent is set.
        Text(
            "Sharing live location with ${state.liveLocationStreamRecipients.sorted().joinToString()}" +
                (state.liveLocationLastSent?.let { (lat, lng) -> "; last sent $lat, $lng" } ?: ""),
        )
    }
    // Whether the dialog shows is decided by the view model's state, not by local state; its
    // buttons only call view-model methods.
    if (state.liveLocationDialogOpen) LiveLocationDialog(viewModel, state)
}

@Composable
private fun LiveLocationDialog(viewModel: EvlarixViewModel, state: UiState) {
    // The checkboxes edit dialog fields kept in UiState; confirmLiveLocationDialog and
    // dismissLiveLocationDialog decide what becomes of them.
    AlertDialog(
        onDismissRequest = viewModel::dismissLiveLocationDialog,
        title = { Text("Live location") },
        text = {
            Column {
                CheckRow("Keep sharing with the selected contacts", state.liveLocationDialogKeepStreaming, viewModel::setLiveLocationDialogKeepStreaming)
                CheckRow("Send every 15 s, even without a 10 m move", state.liveLocationDialogSendAlways, viewModel::setLiveLocationDialogSendAlways)
            }
        },
        confirmButton = { TextButton(onClick = viewModel::confirmLiveLocationDialog) { Text("OK") } },
        dismissButton = { TextButton(onClick = viewModel::dismissLiveLocationDialog) { Text("Cancel") } },
    )
}

/**
 * Same pattern as SwitchRow: the row is the toggle and the Checkbox has no handler of its own.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/**
 * The sponsor banner: the ad's image (through the app's Coil loader) when it has one, else its
 * brand line and tagline. A tap runs what it lands on.
 */
@Composable
private fun AdBanner(ad: AdCreative, viewModel: EvlarixViewModel) {
    // Tap offsets are divided by the banner's size, so tapAd gets fractions from 0 to 1; e.g. a
    // tap at x 270 on a 1080 px wide banner gives 0.25. Keyed on the ad, so a new creative
    // restarts the detector.
    val tappable = Modifier.fillMaxWidth().pointerInput(ad) {
        detectTapGestures { viewModel.tapAd(ad, it.x / size.width, it.y / size.height) }
    }
    val imageUri = ad.imageUri
    // The null check picks the layout: an image that fills the width, or otherwise a text card,
    // and both carry the same tap handler.
    if (imageUri != null) {
        AsyncImage(
            model = imageUri,
            contentDescription = ad.brandLine,
            imageLoader = LocalContext.current.imageLoader,
            modifier = tappable,
            contentScale = ContentScale.FillWidth,
        )
    } else {
        Card(tappable) {
            Column(Modifier.padding(8.dp)) {
                Text(ad.brandLine, style = MaterialTheme.typography.titleMedium)
                Text(ad.tagline)
            }
        }
    }
}

/** The contacts, with their directory entry when the directory lists them. */
private fun contactEntries(state: UiState): List<DirectoryEntry> =
    state.contactUserids.sorted().map { uid ->
        state.directory.firstOrNull { it.userid == uid } ?: DirectoryEntry(uid, uid, online = false)
    }
