/*
 * Renders the shared map screen in all-locations mode with no user id and no extra action; back
 * only pops the stack.
 */
package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evlarix.android.map.MapMode
import com.evlarix.android.map.MapScreen

/** Route body from [MainShell] showing all known locations. */
internal class MapAllLocationsRoute(
    private val viewModel: EvlarixViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
        // Empty string is passed where the received-location route passes its userid.
        MapScreen(viewModel, "", { navController.popBackStack() }, MapMode.AllLocations, null)
    }
}
