/*
 * Hosts the whole UI. Until an identity exists, or while another is being added, it shows the
 * registration form. Otherwise it shows a Scaffold with a three-tab bottom bar, app-wide dialogs,
 * a status header with banners, and a NavHost holding every route. Everything reads one UiState
 * collected from the view model. Each dialog is drawn while its pending field is non-null and
 * stays up until that field goes null again; its buttons call back into the view model.
 */
package com.evlarix.android

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.evlarix.android.map.openInMapsApp
import com.evlarix.android.ui.AccountDeleteReceiverDialog
import com.evlarix.android.blurt.OptionsPromptMessage
import com.evlarix.android.ui.OptionsResponsePopupDialog
import com.evlarix.android.ui.PendingPromptBanner

/**
 * This order is the bottom bar's order. Each route has to be registered in the NavHost below,
 * because navigating to an unknown route throws.
 */
private val TABS = listOf(
    TabSpec(Routes.TALK, "Talk", Icons.Filled.Mic),
    TabSpec(Routes.HISTORY, "History", Icons.Filled.History),
    TabSpec(Routes.SETTINGS, "Settings", Icons.Filled.Settings),
)

/** The app's frame: registration until an identity exists, then the tabs over [Routes]. */
@Composable
fun MainShell(viewModel: EvlarixViewModel) {
    // Collected once here, so the header, banners and dialogs read the same State; several routes
    // get the holder itself.
    val uiState = viewModel.state.collectAsState()
    val identity = uiState.value.identity
    // Returning before rememberNavController keeps the tabs and their back stack out of
    // composition while registering.
    if (identity == null || uiState.value.addingIdentity) {
        RegistrationContent(viewModel, uiState.value)
        return
    }
    val navController = rememberNavController()
    val context = LocalContext.current
    // This is null until the NavHost has a back-stack entry, and then no tab shows as selected.
    val currentRoute = navController.currentBackStackEntryAsState().value?.destination?.route
    Scaffold(
        bottomBar = {
            NavigationBar {
                TABS.forEach { tab ->
                    NavigationBarItem(
                        selected = currentRoute == tab.route,
                        onClick = {
                            // A tab shows its own screen: what was open on top of it is left, not saved.
                            navController.navigate(tab.route) {
                                // popUpTo targets Talk, the start destination; for example, Talk →
                                // user detail → History leaves Talk and History on the stack.
                                popUpTo(navController.graph.findStartDestination().id)
                                // With launchSingleTop, tapping the tab already on top doesn't
                                // push a second copy.
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        uiState.value.pendingRecipientPicker?.let { RecipientPickerDialog(viewModel, it) }
        // These dialogs depend only on their own pending fields, not on the current tab, so
        // several can be up at once.
        uiState.value.pendingGroupRequest?.let { GroupRequestDialog(viewModel, it) }
        uiState.value.pendingAccountDeleteDialog?.let {
            AccountDeleteReceiverDialog(it, viewModel::chooseAccountDeleteAction, viewModel::dismissAccountDeleteDialog)
        }
        uiState.value.pendingUrgentOptionsPrompt?.let { UrgentPromptDialog(viewModel, uiState.value, it) }
        uiState.value.pendingResponsePopup?.let {
            // The arguments are positional, and previousSelected comes last.
            OptionsResponsePopupDialog(it.promptText, it.selected, it.senderHandle, viewModel::dismissResponsePopup, it.previousSelected)
        }
        Column(Modifier.padding(padding).fillMaxSize()) {
            val state = uiState.value
            // identity is the non-null value checked above; wsStatus shows beside it.
            Text("${identity.handle} (${identity.userid}) · ${state.wsStatus}", Modifier.padding(8.dp))
            Text(state.status, Modifier.padding(horizontal = 8.dp))
            state.errorMessage?.let { Text(it, Modifier.padding(horizontal = 8.dp)) }
            IdentitySwitcher(viewModel, state)
            // CrashBanner is also drawn on the registration screen, so a recorded crash shows
            // before any identity exists.
            CrashBanner(viewModel)
            if (state.identityNotFoundOnServer) IdentityNotFoundCard(uiState, viewModel)
            // The failure row stays while cutoverFailure is set, and Retry calls retryCutover.
            state.cutoverFailure?.let {
                Row(Modifier.padding(horizontal = 8.dp)) {
                    Text("Encryption setup failed: ${it.reason}", Modifier.weight(1f))
                    TextButton(onClick = viewModel::retryCutover) { Text("Retry") }
                }
            }
            if (state.awaitingNegotiation.isNotEmpty()) AwaitingContent(state.awaitingNegotiation, viewModel)
            if (state.failedNegotiation.isNotEmpty()) FailedContent(state.failedNegotiation, viewModel)
            IncomingSosAlerts(state.incomingSosAlerts)
            // The banner's action opens the oldest pending prompt, which OpenedPrompt below then
            // draws above the tab content.
            PendingPromptBanner(state.pendingPromptCount, { viewModel.openInlinePrompt(state.oldestPendingPromptMsgId()) })
            // Nothing is drawn when the opened msgId has no row in optionsPromptsInline.
            state.openedInlinePromptMsgId?.let { state.optionsPromptsInline[it] }?.let { OpenedPrompt(viewModel, it) }
            // Talk is also the destination the tab bar's popUpTo returns to.
            NavHost(navController, startDestination = Routes.TALK) {
                composable(Routes.TALK) { entry ->
                    TalkDestination(viewModel, navController, uiState.value.selectedRecipientIds, uiState, LocalContext.current, entry)
                }
                // A missing userid argument becomes an empty string rather than failing.
                composable(Routes.USER_DETAIL) { entry ->
                    UserDetailScreen(viewModel, entry.arguments?.getString("userid").orEmpty()) {
                        navController.popBackStack()
                    }
                }
                // These route types are invoked with the destination's AnimatedContentScope and
                // back-stack entry, so the route's own logic sits in their invoke.
                composable(Routes.COMPOSE_OPTIONS) { entry ->
                    ComposeOptionsRoute(navController, viewModel, uiState)(this, entry)
                }
                // The lambda drops the zoom and opens the external maps app with only latitude and
                // longitude.
                composable(Routes.HISTORY) { entry ->
                    HistoryTabRoute(viewModel, { lat, lng, _ -> openInMapsApp(context, lat, lng) }, navController)(this, entry)
                }
                // A missing childUserid becomes an empty string, which ChildDetailScreen uses like
                // any other id.
                composable(Routes.CHILD_DETAIL) { entry ->
                    ChildDetailScreen(viewModel, entry.arguments?.getString("childUserid").orEmpty()) {
                        navController.popBackStack()
                    }
                }
                composable(Routes.MAP) { entry -> MapReceivedLocationRoute(viewModel, navController)(this, entry) }
                composable(Routes.MY_LOCATION_MAP) { entry -> MapMyLocationRoute(viewModel, navController)(this, entry) }
                composable(Routes.ALL_LOCATIONS_MAP) { entry -> MapAllLocationsRoute(viewModel, navController)(this, entry) }
                composable(Routes.SETTINGS) { SettingsScreen(viewModel) }
            }
        }
    }
}

/**
 * All fields survive rotation. serverUrl takes state.serverUrl only on first composition, so a
 * later change to the state doesn't overwrite what was typed.
 */
@Composable
private fun RegistrationContent(viewModel: EvlarixViewModel, state: UiState) {
    var userid by rememberSaveable { mutableStateOf("") }
    var handle by rememberSaveable { mutableStateOf("") }
    var dob by rememberSaveable { mutableStateOf("") }
    var serverUrl by rememberSaveable { mutableStateOf(state.serverUrl) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        CrashBanner(viewModel)
        Text("Register")
        OutlinedTextField(userid, { userid = it }, label = { Text("Userid") }, singleLine = true)
        OutlinedTextField(handle, { handle = it }, label = { Text("Handle") }, singleLine = true)
        OutlinedTextField(dob, { dob = it }, label = { Text("Date of birth (YYYY-MM-DD)") }, singleLine = true)
        OutlinedTextField(serverUrl, { serverUrl = it }, label = { Text("Server URL") }, singleLine = true)
        // The four values go to register as typed; the date format is only hinted at by the label,
        // with no check here.
        Button(onClick = { viewModel.register(userid, handle, dob, serverUrl) }) { Text("Register") }
        // Cancel appears only while adding a further identity, the case where the tabs can be
        // returned to.
        if (state.addingIdentity) TextButton(onClick = { viewModel.setAddingIdentity(false) }) { Text("Cancel") }
        Text(state.status)
    }
}

/**
 * Each candidate is a chip toggled in picker.tentativeSelection, and senders in newSenderUserids
 * get "(new)". OK calls confirmRecipientPicker; Cancel and dismissing both call
 * dismissRecipientPicker.
 */
@Composable
private fun RecipientPickerDialog(viewModel: EvlarixViewModel, picker: RecipientPickerState) {
    AlertDialog(
        onDismissRequest = viewModel::dismissRecipientPicker,
        title = { Text("Add the sender to your recipients?") },
        text = {
            Column {
                picker.candidates.forEach { entry ->
                    FilterChip(
                        selected = entry.userid in picker.tentativeSelection,
                        onClick = { viewModel.togglePickerCandidate(entry.userid) },
                        label = { Text(if (entry.userid in picker.newSenderUserids) "${entry.handle} (new)" else entry.handle) },
                    )
                }
            }
        },
        confirmButton = { TextButton(onClick = viewModel::confirmRecipientPicker) { Text("OK") } },
        dismissButton = { TextButton(onClick = viewModel::dismissRecipientPicker) { Text("Cancel") } },
    )
}

/** The head of the urgent queue: answer it now, or later from History. */
@Composable
private fun UrgentPromptDialog(viewModel: EvlarixViewModel, state: UiState, prompt: OptionsPromptMessage) {
    // If the prompt has no inline row, no dialog is drawn and pendingUrgentOptionsPrompt is left
    // as it is.
    val row = state.optionsPromptsInline[prompt.msgId] ?: return
    AlertDialog(
        onDismissRequest = { viewModel.dismissUrgent(prompt.msgId) },
        title = { Text("Urgent question from ${row.senderHandle}") },
        text = {
            Column {
                Text(prompt.text)
                // Answering here doesn't call dismissUrgent; only Later or dismissing the dialog
                // does.
                PromptOptionButtons(row) { viewModel.respondToPrompt(prompt.msgId, it) }
            }
        },
        confirmButton = { TextButton(onClick = { viewModel.dismissUrgent(prompt.msgId) }) { Text("Later") } },
    )
}

/** The received prompt opened from the pending banner. */
@Composable
private fun OpenedPrompt(viewModel: EvlarixViewModel, row: InlineOptionsPromptRow) {
    Column(Modifier.padding(horizontal = 8.dp)) {
        Text("${row.senderHandle} asks: ${row.message.text}")
        // The answer is sent with the row's own msgId, and Close calls openInlinePrompt with null.
        PromptOptionButtons(row) { viewModel.respondToPrompt(row.message.msgId, it) }
        TextButton(onClick = { viewModel.openInlinePrompt(null) }) { Text("Close") }
    }
}
