/*
 * Edits the SMS gateway settings held in UiState and shows the results of its test and of relayed
 * requests. Host and token send every keystroke straight to the view model. Port and allowed
 * senders keep their own saveable text, so half-typed values stay visible. The test button calls
 * testSmsGateway and stays disabled while the state says a test is running.
 */
package com.evlarix.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Settings for relaying trusted contacts' SMS requests to the SMS Gateway app on this phone: the
 * switch, where the gateway listens, who may ask, its token, and the "Test gateway" probe.
 */
@Composable
fun SmsGatewaySection(state: UiState, viewModel: EvlarixViewModel) {
    // Seeded once from state; later changes to state.smsGatewayPort do not rewrite this text.
    var port by rememberSaveable { mutableStateOf(state.smsGatewayPort.toString()) }
    // Shown as a comma-and-space list. The raw text goes to setSmsGatewayAllowedSenders on each
    // edit, so splitting it into userids is left to the view model.
    var senders by rememberSaveable { mutableStateOf(state.smsGatewayAllowedSenders.joinToString(", ")) }
    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("SMS gateway")
        SwitchRow("Send texts for trusted contacts through the Gateway app", state.smsGatewayEnabled, viewModel::setSmsGatewayEnabled)
        OutlinedTextField(state.smsGatewayHost, viewModel::setSmsGatewayHost, label = { Text("Gateway host") }, singleLine = true)
        OutlinedTextField(
            port,
            { port = it; it.toIntOrNull()?.let(viewModel::setSmsGatewayPort) },
            label = { Text("Gateway port") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        OutlinedTextField(
            senders,
            { senders = it; viewModel.setSmsGatewayAllowedSenders(it) },
            label = { Text("Allowed senders (userids, comma-separated)") },
        )
        // Masked on screen with PasswordVisualTransformation, while the state still holds the
        // plain text.
        OutlinedTextField(
            state.smsGatewayToken,
            viewModel::setSmsGatewayToken,
            label = { Text("Gateway token") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Text("Relay binding id: ${state.smsGatewayRelayBindingId}")
        Button(onClick = viewModel::testSmsGateway, enabled = !state.smsGatewayTestRunning) {
            Text(if (state.smsGatewayTestRunning) "Testing…" else "Test gateway")
        }
        if (state.smsGatewayTestSummary.isNotEmpty()) Text(state.smsGatewayTestSummary)
        state.smsGatewayTestDetail.forEach { Text(it) }
        state.smsGatewayLastEvent?.let { Text("Last request: $it") }
        // The rejection count is shown only alongside the last refusal, inside the parentheses.
        state.smsGatewayLastRejection?.let { Text("Refused (${state.smsGatewayRejectionCount}): $it") }
    }
}
