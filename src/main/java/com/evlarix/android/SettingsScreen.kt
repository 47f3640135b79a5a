/*
 * Builds the scrolling Settings column from the view model's state flow. Most controls show a
 * UiState value and send each change straight to a view-model setter, so the next state read back
 * is what the screen shows. Radio groups come from enum entries, and switches and number fields
 * come from the private row helpers below. The sound file is chosen through an activity-result
 * launcher, and the crash trace is refreshed when the screen enters composition.
 */
package com.evlarix.android

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.audio.BtPttController
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.audio.NotificationSoundChoice
import com.evlarix.android.ui.GroupsSection
import com.evlarix.android.ui.SafetyCircleSection

/**
 * The Settings tab: a control for each persisted setting, then the safety circle (with the SOS
 * options), the groups, the SMS gateway and the kept crash trace.
 */
@Composable
fun SettingsScreen(viewModel: EvlarixViewModel) {
    // collectAsState recomposes the screen on every new UiState, so the controls below need no
    // local copy of most values.
    val state by viewModel.state.collectAsState()
    // OpenDocument returns null when the user backs out of the picker; only a picked uri reaches
    // setPickedSoundFile.
    val pickSoundFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(viewModel::setPickedSoundFile)
    }
    Column(
        Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Heading("When a blurt arrives")
        IncomingBlurtBehavior.entries.forEach { behavior ->
            ChoiceRow(behavior.label, state.notificationBehavior == behavior) { viewModel.setNotificationBehavior(behavior) }
        }
        Heading("Alert sound")
        NotificationSoundChoice.entries.forEach { choice ->
            ChoiceRow(choice.label, state.notificationSound == choice) { viewModel.setNotificationSound(choice) }
        }
        OutlinedTextField(state.customMorseText, viewModel::setCustomMorseText, label = { Text("Morse text") }, singleLine = true)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Sound file: ${state.pickedFileName ?: "none"}", Modifier.weight(1f))
            // The MIME filter limits the picker to audio documents.
            TextButton(onClick = { pickSoundFile.launch(arrayOf("audio/*")) }) { Text("Pick a file") }
        }
        Heading("Beeps")
        NumberField("Beeps before recording", state.beepsBeforeRecord, String::toIntOrNull, viewModel::setBeepsBeforeRecord)
        NumberField("Beeps after recording", state.beepsAfterRecord, String::toIntOrNull, viewModel::setBeepsAfterRecord)
        NumberField("Beeps before playing", state.beepsBeforePlay, String::toIntOrNull, viewModel::setBeepsBeforePlay)
        NumberField("Beeps after playing", state.beepsAfterPlay, String::toIntOrNull, viewModel::setBeepsAfterPlay)
        Text("Beep style")
        // Beep style reuses the alert-sound enum, so both groups offer the same choices but are
        // stored in separate fields.
        NotificationSoundChoice.entries.forEach { choice ->
            ChoiceRow(choice.label, state.beepStyle == choice) { viewModel.setBeepStyle(choice) }
        }
        Heading("Recording")
        NumberField("Recording limit (s)", state.recordDurationSec, String::toIntOrNull, viewModel::setRecordDurationSec)
        SwitchRow("Record while a blurt plays", state.recordWhileListening, viewModel::setRecordWhileListening)
        SwitchRow("Voice-activated sending (VOX)", state.voxEnabled, viewModel::setVoxEnabled)
        // Each NumberField gets the parser matching its setting's type: Double for the dBFS
        // threshold, Long for milliseconds and minutes, Int elsewhere.
        NumberField("VOX threshold (dBFS)", state.voxThresholdDbfs, String::toDoubleOrNull, viewModel::setVoxThresholdDbfs)
        NumberField("VOX hang time (ms)", state.voxHangoverMs, String::toLongOrNull, viewModel::setVoxHangoverMs)
        SwitchRow("Bluetooth push-to-talk", state.btPttEnabled, viewModel::setBtPttEnabled)
        // The Bluetooth modes are listed by raw enum name, and they stay selectable even while the
        // switch above is off.
        BtPttController.Mode.entries.forEach { mode ->
            ChoiceRow(mode.name, state.btPttMode == mode) { viewModel.setBtPttMode(mode) }
        }
        Heading("Connection and storage")
        SwitchRow("Stay connected in the background", state.keepConnectedInBackground, viewModel::setKeepConnectedInBackground)
        NumberField("Inbox size", state.inboxMaxItems, String::toIntOrNull, viewModel::setInboxMaxItems)
        NumberField("Voice clips kept", state.voiceRetentionItems, String::toIntOrNull, viewModel::setVoiceRetentionItems)
        NumberField("Voice clips kept for (minutes)", state.voiceRetentionAgeMinutes, String::toLongOrNull, viewModel::setVoiceRetentionAgeMinutes)
        SwitchRow("Transcribe received voice", state.transcribeVoice, viewModel::setTranscribeVoice)
        Heading("Privacy")
        SwitchRow("Tell senders when I played their blurts", state.playedReceiptsConsent, viewModel::setPlayedReceiptsConsent)
        Text("Location for ads")
        AdLocationConsent.entries.forEach { consent ->
            ChoiceRow(consent.name.lowercase().replaceFirstChar(Char::uppercase), state.adLocationConsent == consent) { viewModel.setAdLocationConsent(consent) }
        }
        SafetyCircleSection(viewModel)
        GroupsSection(viewModel)
        SmsGatewaySection(state, viewModel)
        Heading("Diagnostics")
        val crashTraces = viewModel.crashTraces
        // Keyed on the crashTraces object, so refresh runs when this composes and runs again only
        // if the view model hands out a different object.
        LaunchedEffect(crashTraces) { crashTraces.refresh() }
        Text(crashTraces.trace ?: "No crash trace kept.", style = MaterialTheme.typography.bodySmall)
        if (crashTraces.trace != null) TextButton(onClick = crashTraces::clear) { Text("Clear trace") }
    }
}

@Composable
private fun Heading(text: String) = Text(text, style = MaterialTheme.typography.titleMedium)

/**
 * One option of a radio group. The whole row is selectable and the RadioButton gets a null
 * onClick, so the row handles the click once and accessibility sees a single radio item.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().selectable(selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Text(label)
    }
}

/** A labelled switch; the whole row toggles it. */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // onCheckedChange is null, so the row's toggleable modifier is the only handler; a tap
        // anywhere on the row calls onChange with the inverted value.
        Switch(checked = checked, onCheckedChange = null)
        Text(label)
    }
}

/**
 * A number setting: what is typed goes to [onSet] once it reads as a number; the view model may
 * refuse or bound it, and the field then says which value the setting kept.
 */
@Composable
private fun <T> NumberField(label: String, value: T, parse: (String) -> T?, onSet: (T) -> Unit) {
    // Holds the raw typed text, so partial input such as "-" or "1." stays in the field even
    // though it does not parse.
    var text by rememberSaveable { mutableStateOf(value.toString()) }
    // Compares what the text parses to with the setting's current value. E.g. typing 999 when the
    // view model keeps 300 leaves kept false and shows the error until the two match. Unparsable
    // text also counts as not kept.
    val kept = parse(text.trim()) == value
    OutlinedTextField(
        text,
        { typed ->
            text = typed
            // Only parsable text is sent, but the field's own text is updated first either way, so
            // the user can keep editing.
            parse(typed.trim())?.let(onSet)
        },
        label = { Text(label) },
        singleLine = true,
        isError = !kept,
        supportingText = if (kept) null else ({ Text("Not taken; it stays $value") }),
    )
}
