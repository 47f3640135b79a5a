/*
 * Turns a back-stack userid into a compose screen: the handle comes from the current directory
 * state, submit picks a view-model send path, and both submit and cancel pop the back stack.
 */
package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evlarix.android.ui.composeoptions.ComposeOptionsScreen

/**
 * Route body from [MainShell] for composing a message to the `userid` argument. Sends a plain
 * text when no options are given, otherwise an options prompt, then pops the back stack.
 */
internal class ComposeOptionsRoute(
    private val navController: NavHostController,
    private val viewModel: EvlarixViewModel,
    private val uiStateDelegate: State<UiState>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
        // A missing userid argument ends composition here, so nothing is shown.
        val userid = backEntry.arguments?.getString("userid") ?: return
        // Null when no directory entry has this userid; reading value here recomposes on state
        // change.
        val recipientHandle =
            uiStateDelegate.value.directory.firstOrNull { it.userid == userid }?.handle
        // The persist callback is remembered per viewModel so recompositions pass the same
        // reference.
        ComposeOptionsScreen(
            recipientUserid = userid,
            recipientHandle = recipientHandle,
            onCancel = { navController.popBackStack() },
            onSubmit = { toUserid, text, options, urgent, notifyOnChange ->
                if (options.isEmpty()) {
                    // The urgent and notifyOnChange flags are not used on this path.
                    viewModel.sendTextBlurt(toUserid, text)
                } else {
                    viewModel.sendOptionsPrompt(toUserid, text, options, urgent, notifyOnChange)
                }
                navController.popBackStack()
            },
            initialNotifyOnChange = viewModel.readNotifyOnChangeDefault(),
            onNotifyOnChangePersist = remember(viewModel) { viewModel::writeNotifyOnChangeDefault },
        )
    }
}
