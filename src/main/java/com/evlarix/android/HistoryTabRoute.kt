package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Route body from [MainShell] for the History tab ([HistoryTabContent]). Opens a sender's map
 * route, or switches to the "talk" tab keeping the saved tab state.
 */
internal class HistoryTabRoute(
    private val viewModel: EvlarixViewModel,
    private val onOpenMap: (Double, Double, Float) -> Unit,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
        // The sender map is opened single-top, so repeated taps don't stack duplicate map entries.
        HistoryTabContent(
            viewModel,
            onOpenMap,
            { senderUserid ->
                navController.navigate(Routes.map(senderUserid)) { launchSingleTop = true }
            },
            {
                // Tab switch: pop to the start destination saving state, then restore talk's saved
                // state rather than building it fresh.
                navController.navigate("talk") {
                    popUpTo(navController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    // Avoids a second talk entry when it is already on top.
                    launchSingleTop = true
                    restoreState = true
                }
            },
        )
    }
}
