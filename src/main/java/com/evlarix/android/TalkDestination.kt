/*
 * Wires the Talk tab's content to navigation and the view model by building its callbacks. These
 * cover opening the own-location map, starting a text to one recipient, starting the SOS flow, and
 * opening a contact or child detail screen. The text callback picks its target from the selection
 * set or the current recipient and shows a toast when neither yields a usable id.
 */
package com.evlarix.android

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

@Composable
fun AnimatedContentScope.TalkDestination(
    viewModel: EvlarixViewModel,
    navController: NavHostController,
    selectedRecipientIds: Set<String>,
    uiState: State<UiState>,
    ctx: Context,
    backStackEntry: NavBackStackEntry,
) {
    val onOpenMyLocationMap = remember(navController) {
        {
            // launchSingleTop stops repeated taps from stacking several map screens on the back
            // stack.
            navController.navigate(Routes.MY_LOCATION_MAP) { launchSingleTop = true }
        }
    }
    // uiState is read through .value inside the lambda, so the recipient is taken at tap time
    // rather than when the lambda was remembered.
    val onComposeText = remember(selectedRecipientIds, uiState, ctx, navController) {
        {
            // A single selected recipient wins; otherwise fall back to the current recipient.
            val target = if (selectedRecipientIds.size == 1) {
                selectedRecipientIds.first()
            } else {
                uiState.value.recipient?.userid
            }
            // With two selected ids and no current recipient, target is null and the toast shows.
            // With two selected ids and a current recipient, the text goes to that recipient.
            if (target.isNullOrBlank()) {
                Toast.makeText(
                    ctx,
                    "Pick exactly one recipient to send text to.",
                    Toast.LENGTH_LONG,
                ).show()
            } else {
                navController.navigate(Routes.composeOptions(target)) {
                    launchSingleTop = true
                }
            }
        }
    }
    val onSendSos = remember(viewModel) {
        {
            viewModel.beginSosFlow()
        }
    }
    TalkTabContent(
        viewModel = viewModel,
        onOpenMyLocationMap = onOpenMyLocationMap,
        onComposeText = onComposeText,
        onSendSos = onSendSos,
        onOpenContact = { navController.navigate(Routes.userDetail(it)) { launchSingleTop = true } },
        onOpenChild = { navController.navigate(Routes.childDetail(it)) { launchSingleTop = true } },
    )
}
