package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evlarix.android.map.MapMode
import com.evlarix.android.map.MapScreen

/**
 * Route body from [MainShell] showing a received location for the `userid` argument; pops the
 * back stack to return. Shows nothing when the argument is missing.
 */
internal class MapReceivedLocationRoute(
    private val viewModel: EvlarixViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
        // A missing `userid` argument returns before MapScreen, so this route renders nothing
        // instead of a map without a target.
        val userid = backEntry.arguments?.getString("userid") ?: return
        // Back pops this entry; null is passed where the own-location route passes its
        // all-locations jump.
        MapScreen(viewModel, userid, { navController.popBackStack() }, MapMode.ReceivedLocation, null)
    }
}
