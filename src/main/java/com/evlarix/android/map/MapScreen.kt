/*
 * Lists map positions as text rows for one of four modes, each row with a button that opens the
 * coordinates in a maps app. MapScreen reads the view model's UI state, and in MyLocation and
 * AllLocations mode also asks once for the device's last known location. The private helpers turn
 * traces, inbox items and that location into SharerLatest rows. Names are resolved through
 * handleOf, which tries the directory, then the inbox, then the raw userid.
 */
package com.evlarix.android.map

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.evlarix.android.EvlarixViewModel
import com.evlarix.android.UiState
import com.evlarix.android.buildDirectionsUrl
import com.evlarix.android.location.TeamLocationTargets
import java.text.DateFormat
import java.util.Date

/**
 * Userid given to the device's own position so the row reads "You" instead of a handle.
 */
private const val ME = ""

/**
 * The positions [mode] selects, as a list (no map library is on the class path): who, latitude /
 * longitude, accuracy and time, each of which opens in a maps app. [userid] names the sender for
 * [MapMode.ReceivedLocation] and is empty otherwise.
 */
@Composable
fun MapScreen(
    viewModel: EvlarixViewModel,
    userid: String,
    onBack: () -> Unit,
    mode: MapMode,
    onOpenAllLocations: (() -> Unit)?,
) {
    // Collected as Compose state, so every new UiState rebuilds the list below.
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val wantsMine = mode == MapMode.MyLocation || mode == MapMode.AllLocations
    var mine by remember { mutableStateOf<Location?>(null) }
    // LaunchedEffect(Unit) runs the lookup once while the screen stays composed. If no fix is
    // known, mine stays null and no own row appears.
    if (wantsMine) LaunchedEffect(Unit) { mine = viewModel.lastKnownLocationOrNull() }
    // ReceivedLocation gives every point of one sender, newest first. MyLocation gives zero or one
    // row. AllLocations puts the own row first, then one row per sender sorted by userid. Team
    // gives one row per sharer, holding the point with the largest receivedAtMs.
    val positions = when (mode) {
        MapMode.ReceivedLocation -> receivedTrace(state, userid)
        MapMode.MyLocation -> listOfNotNull(mine?.let(::myPosition))
        MapMode.AllLocations -> listOfNotNull(mine?.let(::myPosition)) + latestPerSender(state)
        MapMode.Team -> TeamLocationTargets.teamSharersOnMap(state.traceLocations, state.teamLocationSharers)
            .map { (uid, points) -> points.maxBy { it.receivedAtMs }.let { SharerLatest(uid, it.lat, it.lng, it.accuracyM, it.receivedAtMs) } }
    }
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = onBack) { Text("Back") }
        Text(
            when (mode) {
                MapMode.ReceivedLocation -> "Locations of ${handleOf(state, userid)}"
                MapMode.MyLocation -> "My location"
                MapMode.AllLocations -> "All locations"
                MapMode.Team -> "Team locations"
            },
        )
        // The hint shows only when no own position was found and permission is missing. A found
        // location hides it even without permission.
        if (wantsMine && mine == null && !viewModel.hasLocationPermission()) {
            Text("Allow location access for Evlarix to see your own position.")
        }
        if (positions.isEmpty()) Text("No location yet.")
        positions.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Accuracy is cut to whole metres by toInt, so 12.7 shows as "±12 m". The time
                // uses the default locale's short date and time.
                Text(
                    "${if (p.userid == ME) "You" else handleOf(state, p.userid)}: ${p.lat}, ${p.lng}" +
                        (p.accuracyM?.let { " ±${it.toInt()} m" } ?: "") +
                        " · ${DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(p.receivedAtMs))}",
                    Modifier.weight(1f),
                )
                TextButton(onClick = { openInMapsApp(context, p.lat, p.lng) }) { Text("Open in maps") }
            }
        }
        // Drawn only when the caller passes a callback.
        onOpenAllLocations?.let { Button(onClick = it) { Text("All locations") } }
    }
}

/** Opens [lat], [lng] in a maps app (directions to it). */
internal fun openInMapsApp(context: Context, lat: Double, lng: Double) {
    // Without a matching app, ActivityNotFoundException is swallowed and nothing else happens.
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(buildDirectionsUrl(lat, lng))))
    } catch (e: ActivityNotFoundException) {
        // No app can show it; the coordinates stay on screen.
    }
}

/**
 * Accuracy is null when the fix has none. The row's time is the fix time from Location.time, not
 * when it was read.
 */
private fun myPosition(loc: Location) =
    SharerLatest(ME, loc.latitude, loc.longitude, if (loc.hasAccuracy()) loc.accuracy else null, loc.time)

/** [userid]'s trace, newest first; the inbox's locations from them while the trace is empty. */
private fun receivedTrace(state: UiState, userid: String): List<SharerLatest> =
    state.traceLocations[userid].orEmpty()
        .map { SharerLatest(userid, it.lat, it.lng, it.accuracyM, it.receivedAtMs) }
        .ifEmpty { inboxPositions(state).filter { it.userid == userid } }
        .sortedByDescending { it.receivedAtMs }

/** Every sender's most recent position, from the inbox and the traces. */
private fun latestPerSender(state: UiState): List<SharerLatest> {
    // Every trace point becomes a row here; the grouping below reduces them to one per sender.
    val traced = state.traceLocations.flatMap { (uid, points) ->
        points.map { SharerLatest(uid, it.lat, it.lng, it.accuracyM, it.receivedAtMs) }
    }
    // Inbox rows come first, so on equal receivedAtMs maxBy keeps the inbox row. For example, an
    // inbox point at 1000 and a trace point at 2000 for the same sender leave only the trace
    // point.
    return (inboxPositions(state) + traced).groupBy { it.userid }.values
        .map { positions -> positions.maxBy { it.receivedAtMs } }
        .sortedBy { it.userid }
}

/**
 * Inbox items with no location are skipped, and their receivedAt becomes the row time.
 */
private fun inboxPositions(state: UiState): List<SharerLatest> = state.inbox.mapNotNull { item ->
    item.location?.let { SharerLatest(item.fromUserid, it.latitude, it.longitude, it.accuracyM, item.receivedAt) }
}

/**
 * The directory wins. Otherwise the handle comes from the latest inbox item from that userid, else
 * the userid itself.
 */
private fun handleOf(state: UiState, userid: String): String =
    state.directory.firstOrNull { it.userid == userid }?.handle
        ?: state.inbox.lastOrNull { it.fromUserid == userid }?.fromHandle
        ?: userid
