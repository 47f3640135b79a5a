/*
 * Renders the shared map screen in own-location mode, where the screen's back action pops the
 * stack and its extra action opens the all-locations route.
 */
package com.evlarix.android

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.evlarix.android.map.MapMode
import com.evlarix.android.map.MapScreen

/** Route body from [MainShell] showing the own location, with a jump to the all-locations map. */
internal class MapMyLocationRoute(
    private val viewModel: EvlarixViewModel,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backEntry: NavBackStackEntry) {
        // launchSingleTop avoids stacking a second all-locations entry if that route is already on
        // top.
        MapScreen(
            viewModel, "", { navController.popBackStack() }, MapMode.MyLocation,
            { navController.navigate(Routes.ALL_LOCATIONS_MAP) { launchSingleTop = true } },
        )
    }
}
