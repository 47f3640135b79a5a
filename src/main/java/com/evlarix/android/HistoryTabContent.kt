/*
 * Builds the History tab by merging inbox items, sent prompts and received prompts into one list
 * sorted by timestamp, newest first, and draws each entry with its own row composable; sent
 * receipts are listed below. Inbox rows get the UiState holder itself rather than a snapshot, and
 * their lookups read from it. Forwarding takes two steps: a row stores its item id in
 * forwardingItemId, and while that is non-null a dialog lists the contacts and clears the id on
 * pick or dismiss. A DisposableEffect calls PurgeConsumedOnDispose when the tab leaves
 * composition.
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evlarix.android.audio.TranscriptState
import com.evlarix.android.audio.TranscriptionFlows

/**
 * The History tab: received items, the prompts sent and received, newest first, and the
 * delivery state of what was sent.
 */
@Composable
fun HistoryTabContent(
    viewModel: EvlarixViewModel,
    onOpenMap: (Double, Double, Float) -> Unit,
    onOpenSenderMap: (senderUserid: String) -> Unit,
    onGoToTalk: () -> Unit,
) {
    // The holder is kept, not only its value, because InboxRow and its lookup helpers take the
    // State and read it themselves.
    val stateHolder = viewModel.state.collectAsState()
    val state = stateHolder.value
    // This uses plain remember, so an open forward dialog closes on rotation.
    val forwardingItemId = remember { mutableStateOf<String?>(null) }
    // PurgeConsumedOnDispose is the effect's dispose result, so its work runs when this tab leaves
    // composition or viewModel changes, not when it appears.
    DisposableEffect(viewModel) { PurgeConsumedOnDispose(viewModel) }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        val rows = historyRows(state)
        // The sent receipts section below reads sentReceipts, not rows, so it can still appear
        // under this empty message.
        if (rows.isEmpty()) {
            Text("Nothing received or sent yet.")
            TextButton(onClick = onGoToTalk) { Text("Go to Talk") }
        }
        rows.forEach { row ->
            key(row.key) {
                when (row) {
                    is HistoryRowEntry.Inbox ->
                        InboxRow(row.item, stateHolder, viewModel, forwardingItemId, onOpenMap, onOpenSenderMap)
                    is HistoryRowEntry.SentPrompt -> SentPromptRow(row.row, state, viewModel)
                    is HistoryRowEntry.InlinePrompt -> ReceivedPromptRow(row.msgId, row.row, state, viewModel)
                }
                HorizontalDivider()
            }
        }
        // Sent receipts come after all rows, in reverse of the map's iteration order, each with
        // the recipient's handle when the directory has one.
        if (state.sentReceipts.isNotEmpty()) {
            Text("Sent")
            state.sentReceipts.values.reversed().forEach { sent ->
                val to = state.directory.firstOrNull { it.userid == sent.toUserid }?.handle ?: sent.toUserid
                Text("${sent.messageType.replaceFirstChar(Char::uppercase)} to $to: ${sent.state.wire}")
            }
        }
    }
    // onPick forwards and then clears the id, which removes the dialog on the next composition;
    // onDismiss only clears it.
    forwardingItemId.value?.let { itemId ->
        ForwardDialog(
            state = state,
            onPick = { userid ->
                viewModel.forward(itemId, userid)
                forwardingItemId.value = null
            },
            onDismiss = { forwardingItemId.value = null },
        )
    }
}

/** The inbox items and the prompts sent and received, newest first. */
private fun historyRows(state: UiState): List<HistoryRowEntry> =
    (
        state.inbox.map { HistoryRowEntry.Inbox(it) } +
            state.sentOptionsPrompts.values.map { HistoryRowEntry.SentPrompt(it) } +
            state.optionsPromptsInline.map { (msgId, row) -> HistoryRowEntry.InlinePrompt(msgId, row) }
        ).sortedByDescending { it.tsMs }

/**
 * One display is chosen per item in a fixed order: an options response first, then a text body,
 * then a voice file, then a location, and otherwise a plain "message" line. An item that matches
 * more than one case shows only the first.
 */
@Composable
private fun InboxRow(
    item: InboxItem,
    stateHolder: State<UiState>,
    viewModel: EvlarixViewModel,
    forwardingItemId: MutableState<String?>,
    onOpenMap: (Double, Double, Float) -> Unit,
    onOpenSenderMap: (String) -> Unit,
) {
    val response = optionsResponseOf(item)
    val location = item.location
    when {
        response != null -> {
            // If no sent prompt matches this msgId, the quoted text falls back to the msgId
            // itself.
            val prompt = SentOptionsPromptLookup(stateHolder)(response.msgId)
            // When the lookup returns an earlier, different answer, a suffix is added: an earlier
            // "Yes" and a current "No" read "No (changed from Yes)".
            val prior = FindPriorSelectedLookup(item, stateHolder)(response.msgId, response.selected)
            Text(
                "${item.fromHandle} answered \"${prompt?.promptText ?: response.msgId}\": ${response.selected}" +
                    (prior?.let { " (changed from $it)" } ?: ""),
            )
        }
        item.textBody != null -> Text("${item.fromHandle}: ${item.textBody}")
        item.file != null -> {
            Text("${item.fromHandle}: voice message" + if (item.consumed) " · played" else "")
            // The transcript state is keyed by item id; a null entry draws nothing.
            when (val transcript = stateHolder.value.transcripts[item.id]) {
                is TranscriptState.Done -> Text("Transcript: ${transcript.text}")
                is TranscriptState.Pending -> Text("Transcribing…")
                is TranscriptState.Failed -> Text("No transcript: ${transcript.reason}")
                null -> {}
            }
            // Whether Transcribe is offered is left to canManuallyTranscribe, given whether the
            // audio file still exists on disk and the current transcript state.
            if (TranscriptionFlows.canManuallyTranscribe(item.file.exists(), stateHolder.value.transcripts[item.id])) {
                TextButton(onClick = { viewModel.transcribe(item) }) { Text("Transcribe") }
            }
            TextButton(onClick = ReplayInboxItemAction(viewModel, item)) { Text("Replay") }
        }
        location != null -> {
            Text("${item.fromHandle} shared a location")
            Row {
                // The fixed zoom of 15 is what this row asks for; how it is used depends on the
                // onOpenMap passed in.
                TextButton(onClick = { onOpenMap(location.latitude, location.longitude, 15f) }) { Text("Open map") }
                TextButton(onClick = MarkTracedAndOpenMapAction(item, viewModel, onOpenSenderMap)) { Text("Sender map") }
            }
        }
        else -> Text("${item.fromHandle}: message")
    }
    // Options responses never get Forward, even when the item is flagged forwardable.
    if (response == null && item.isForwardable) {
        TextButton(onClick = SetForwardingItemIdAction(item, forwardingItemId)) { Text("Forward") }
    }
}

@Composable
private fun SentPromptRow(row: SentOptionsPromptRow, state: UiState, viewModel: EvlarixViewModel) {
    // The recipient shows as its directory handle, or as the bare userid when it isn't listed.
    val to = state.directory.firstOrNull { it.userid == row.toUserid }?.handle ?: row.toUserid
    Text("You asked $to: ${row.promptText}")
    Text("Options: ${row.options.joinToString(" · ")}")
    // The answer line appears only once a selection is recorded for this msgId.
    state.sentOptionsPromptLastSelected[row.msgId]?.let { Text("Answer: $it") }
    // A cancelled prompt shows only its status; Cancel is offered for as long as cancelledAtMs is
    // null.
    if (row.cancelledAtMs != null) {
        Text("Cancelled")
    } else {
        TextButton(onClick = { viewModel.cancelOptionsPrompt(row.msgId) }) { Text("Cancel prompt") }
    }
}

@Composable
private fun ReceivedPromptRow(msgId: String, row: InlineOptionsPromptRow, state: UiState, viewModel: EvlarixViewModel) {
    Text("${row.senderHandle} asks: ${row.message.text}")
    Text(
        when (row.historyState) {
            OptionsPromptHistoryState.PENDING -> "Not answered yet"
            OptionsPromptHistoryState.ANSWERED -> "You answered: ${row.respondedSelection}"
            OptionsPromptHistoryState.ANSWER_CHANGED -> "You changed your answer to: ${row.respondedSelection}"
            OptionsPromptHistoryState.CANCELLED -> "Cancelled"
        },
    )
    // Answering is offered only while the prompt isn't cancelled. The option buttons also need
    // msgId in expandedHistoryPromptIds, which the button asks the view model to toggle.
    if (row.cancelledAtMs == null) {
        TextButton(onClick = { viewModel.toggleHistoryPromptExpansion(msgId) }) {
            Text(if (row.respondedSelection == null) "Answer" else "Change answer")
        }
        if (msgId in state.expandedHistoryPromptIds) {
            PromptOptionButtons(row) { viewModel.respondToPrompt(msgId, it) }
        }
    }
}

/** A button for each option of a received prompt; the current answer's is disabled. */
@Composable
internal fun PromptOptionButtons(row: InlineOptionsPromptRow, onPick: (String) -> Unit) {
    // Before any answer, respondedSelection is null and every option is enabled; afterwards, only
    // the chosen option is disabled, so tapping it again can't resend the same choice.
    Column {
        row.message.options.forEach { option ->
            OutlinedButton(onClick = { onPick(option) }, enabled = option != row.respondedSelection) { Text(option) }
        }
    }
}

@Composable
private fun ForwardDialog(state: UiState, onPick: (String) -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Forward to") },
        text = {
            Column {
                // Contacts are sorted by userid, not by the handle shown, so the visible names
                // needn't be in alphabetical order.
                state.contactUserids.sorted().forEach { userid ->
                    val handle = state.directory.firstOrNull { it.userid == userid }?.handle ?: userid
                    TextButton(onClick = { onPick(userid) }) { Text(handle) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
