/*
 * Renders a form that collects a question, a list of answer options and two flags, then hands them
 * to the host to send. Each edit is written twice: into a Compose state holder that drives
 * recomposition, and into a ComposeOptionsViewModel that handles validation and builds the
 * payload. Voice input goes through a single activity-result launcher. launchStt records which
 * field is targeted before it launches, and the result callback writes the recognized text into
 * that field and then clears the target. The Send button asks the view model to validate and then
 * submit, and only a non-null payload reaches onSubmit.
 */
package com.evlarix.android.ui.composeoptions

import android.content.Intent
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Full-screen Compose form for sending an options prompt to a recipient.
 *
 * Without a recipient only an informational dialog is shown. The host performs
 * the actual send through [onSubmit].
 */
@Composable
fun ComposeOptionsScreen(
    recipientUserid: String?,
    recipientHandle: String?,
    onCancel: () -> Unit,
    onSubmit: (recipientUserid: String, question: String, options: List<String>, urgent: Boolean, notifyOnChange: Boolean) -> Unit,
    initialQuestion: String = "",
    initialOptions: List<String> = listOf("", ""),
    initialUrgent: Boolean = false,
    initialNotifyOnChange: Boolean = true,
    onNotifyOnChangePersist: ((Boolean) -> Unit)? = null,
) {
    // The context is used only for the speech-recognition availability check below.
    val ctx = LocalContext.current

    // isNullOrBlank also smart-casts recipientUserid to a non-null String for the rest of the
    // function, so onSubmit can receive it directly. Both dismissing the dialog and pressing Close
    // call onCancel, and the early return means no view model, state or launcher is created.
    if (recipientUserid.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = onCancel,
            confirmButton = { TextButton(onClick = onCancel) { Text("Close") } },
            title = { Text("No recipient") },
            text = { Text("Open a chat with a specific user before sending an online-options prompt.") },
        )
        return
    }

    // remember has no keys here, so the initial* arguments are read only on first composition, and
    // later values from the host are ignored while the screen stays composed. Note that the
    // constructor takes options before question.
    val vm = remember {
        ComposeOptionsViewModel(
            initialOptions,
            initialQuestion,
            initialUrgent,
            initialNotifyOnChange,
        )
    }

    // Snapshot mutable state for Compose recomposition.
    val question = remember { mutableStateOf(vm.questionText) }
    // Each state is seeded from the view model once. After that, every handler updates the state
    // and the view model together; skipping either side would let the displayed form and the
    // submitted payload drift apart.
    val options = remember { mutableStateOf(vm.options) }
    val urgent = remember { mutableStateOf(vm.urgent) }
    val notifyOnChange = remember { mutableStateOf(vm.notifyOnChange) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    // The check runs once and is remembered. When it returns false, no microphone buttons are
    // shown at all.
    val sttAvailable = remember { SpeechRecognizer.isRecognitionAvailable(ctx) }
    // Null while no recognition is pending, -1 for the question field, and 0 or more for an option
    // index.
    val sttTarget = remember { mutableStateOf<Int?>(null) }

    // One launcher serves every microphone button. The field that receives the text is decided by
    // sttTarget when the result arrives, not by which button was pressed.
    val sttLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            // Only the first recognition result is used. Missing data, missing extras or an empty
            // list all yield null, and nothing changes.
            val text = result.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
            val target = sttTarget.value
            if (text != null && target != null) {
                // For example, target -1 replaces the question. Target 2 while only two options
                // exist fails the indices check and is dropped, which happens if options were
                // removed while the recognizer was open.
                if (target < 0) {
                    question.value = text
                    vm.setQuestion(text)
                } else if (options.value.indices.contains(target)) {
                    val newList = options.value.toMutableList()
                    newList[target] = text
                    options.value = newList
                    vm.updateOption(target, text)
                }
            }
        }
        // The target is cleared after every result, whether the text was applied, the user
        // cancelled, or nothing was recognized.
        sttTarget.value = null
    }

    // The whole form scrolls vertically, so long option lists stay reachable.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // Header
        Text(
            text = "Send options to ${recipientHandle ?: recipientUserid}",
            style = MaterialTheme.typography.titleMedium,
        )

        Spacer(Modifier.height(12.dp))

        // Question field + STT button
        Row(verticalAlignment = Alignment.Top) {
            // Each keystroke also clears any inline error, so a stale validation message does not
            // linger after the user edits.
            OutlinedTextField(
                value = question.value,
                onValueChange = { v ->
                    question.value = v
                    vm.setQuestion(v)
                    errorMsg.value = null
                },
                modifier = Modifier.weight(1f),
                label = { Text("Question") },
                maxLines = 5,
                minLines = 2,
            )
            if (sttAvailable) {
                Spacer(Modifier.width(4.dp))
                // -1 is the value the launcher callback's negative check routes to the question
                // field.
                IconButton(onClick = {
                    launchStt(
                        sttTarget = sttTarget,
                        sttLauncher = sttLauncher,
                        target = -1,
                        prompt = "Speak the question",
                    )
                }) {
                    Icon(Icons.Filled.Mic, contentDescription = "Voice input for question")
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        Text("Options", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.height(4.dp))

        // Each row captures its own idx. Edits and removals replace the list rather than mutating
        // it, so the state change triggers recomposition and the rows are rebuilt with fresh
        // indices.
        options.value.forEachIndexed { idx, opt ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = opt,
                    onValueChange = { v ->
                        val newList = options.value.toMutableList()
                        newList[idx] = v
                        options.value = newList
                        vm.updateOption(idx, v)
                        errorMsg.value = null
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("Option ${idx + 1}") },
                    singleLine = true,
                )
                if (sttAvailable) {
                    Spacer(Modifier.width(2.dp))
                    IconButton(onClick = {
                        launchStt(
                            sttTarget = sttTarget,
                            sttLauncher = sttLauncher,
                            target = idx,
                            prompt = "Speak option ${idx + 1}",
                        )
                    }) {
                        Icon(Icons.Filled.Mic, contentDescription = "Voice input for option ${idx + 1}")
                    }
                }
                // The remove button is hidden when only one option remains, so the user cannot
                // empty the list. For example, removing idx 1 from ["a","b","c"] leaves ["a","c"]
                // in state, and vm.removeOption(1) is called to match.
                if (options.value.size > 1) {
                    Spacer(Modifier.width(2.dp))
                    IconButton(onClick = {
                        val newList = options.value.toMutableList()
                        newList.removeAt(idx)
                        options.value = newList
                        vm.removeOption(idx)
                        errorMsg.value = null
                    }) {
                        Icon(Icons.Filled.Close, contentDescription = "Remove option ${idx + 1}")
                    }
                }
            }
            Spacer(Modifier.height(4.dp))
        }

        // The add button is shown only while the count is below MAX_OPTIONS. It appends an empty
        // string to the end, mirrored by vm.addOption(), and otherwise the limit label is shown
        // instead.
        if (options.value.size < ComposeOptionsViewModel.MAX_OPTIONS) {
            OutlinedButton(
                onClick = {
                    options.value = options.value + ""
                    vm.addOption()
                    errorMsg.value = null
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(Icons.Filled.Add, contentDescription = null)
                Spacer(Modifier.width(4.dp))
                Text("Add option")
            }
        } else {
            Text(
                text = "Max 32 options",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Urgent toggle
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling urgent updates only the state and the view model. Unlike the text fields,
            // it leaves any inline error in place.
            Checkbox(
                checked = urgent.value,
                onCheckedChange = { v ->
                    urgent.value = v
                    vm.urgent = v
                },
            )
            Spacer(Modifier.width(4.dp))
            Text("Urgent")
        }

        // Notify-on-change toggle; the host may persist the choice.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Besides the state and the view model, every change is passed to the host's persist
            // callback when one is supplied. A null callback is simply skipped.
            Checkbox(
                checked = notifyOnChange.value,
                onCheckedChange = { v ->
                    notifyOnChange.value = v
                    vm.notifyOnChange = v
                    onNotifyOnChangePersist?.invoke(v)
                },
            )
            Spacer(Modifier.width(4.dp))
            Text("Notify me when answer changes")
        }

        // Inline error
        errorMsg.value?.let { msg ->
            Spacer(Modifier.height(8.dp))
            Text(
                text = msg,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(20.dp))

        // Cancel / Send row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            ) { Text("Cancel") }

            // Validation runs first, then submit. If either fails, an inline message is shown and
            // the lambda returns without calling onSubmit. The enabled flag is re-read from
            // vm.isSubmittable() on each recomposition, and the local state changes above are what
            // trigger those recompositions.
            Button(
                onClick = {
                    val err = vm.validate()
                    if (err != null) {
                        errorMsg.value = err
                        return@Button
                    }
                    val payload = vm.submit()
                    if (payload == null) {
                        errorMsg.value = "Could not build payload"
                        return@Button
                    }
                    onSubmit(
                        recipientUserid,
                        payload.text,
                        payload.options,
                        payload.urgent,
                        payload.notifyOnChange,
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = vm.isSubmittable(),
            ) { Text("Send") }
        }

        Spacer(Modifier.height(16.dp))
        Box(Modifier.size(0.dp))
    }
}

/** Launch a speech-to-text recognition intent for [target]. */
private fun launchStt(
    sttTarget: MutableState<Int?>,
    sttLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    target: Int,
    prompt: String,
) {
    // The target must be set before launching because the result callback reads it. If launch
    // throws, for example when no activity handles the intent, the target is reset and no field
    // changes.
    sttTarget.value = target
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        // This requests the free-form language model, and the prompt text is shown in the
        // recognizer's own UI.
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
    }
    try {
        sttLauncher.launch(intent)
    } catch (e: Throwable) {
        sttTarget.value = null
    }
}
