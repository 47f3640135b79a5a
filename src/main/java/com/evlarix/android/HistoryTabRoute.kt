package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

/**
 * Route body from [MainShell] for the History tab ([HistoryTabContent]). Opens a sender's map
 * route, or switches to the "talk" tab the way the tab bar does.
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
                // Tab switch: pop to the start destination and show talk fresh, with no saved state
                // kept or restored.
                navController.navigate(Routes.TALK) {
                    popUpTo(navController.graph.findStartDestination().id)
                    // Avoids a second talk entry when it is already on top.
                    launchSingleTop = true
                }
            },
        )
    }
}
