/*
 * Tests location sharing between alice, signed in through the UI, and bob, a separate view model
 * that becomes her contact in @Before. Device positions come from FusedLocationStandIn, installed
 * as a Robolectric shadow; its position is reset to null before each test and set with moveTo.
 * Permissions are granted only where a test calls grantLocation, so the test that skips it reaches
 * the no-permission status. The live-location test starts LocationStreamService by hand and
 * advances the main looper one poll interval per position. Results are read from each view model's
 * inbox and flags.
 */
package com.evlarix.android

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evlarix.android.location.LocationStreamService
import com.evlarix.stubs.location.FusedLocationStandIn
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** Alice uses the app; Bob is another phone's view model; both are contacts on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FusedLocationStandIn::class])
class LocationTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private lateinit var bob: EvlarixViewModel
    private val alice get() = compose.activity.viewModel
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun becomeContacts() {
        // position lives on the shadow class, not on this instance, so clearing it keeps one
        // test's position from leaking into the next.
        FusedLocationStandIn.position = null
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
        bob = Phone("bob").registeredViewModel(relayUrl)
        bob.addContact("alice")
        compose.waitForText("wants to connect")
        compose.onNodeWithText("Approve").performScrollTo().performClick()
        compose.waitForText("BOB · online")
    }

    @After
    fun stopRelay() = relay.shutdown()

    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Latitude and longitude pairs from inbox items that carry a location, in inbox order; items
     * without one are skipped.
     */
    private fun locations(vm: EvlarixViewModel) =
        vm.state.value.inbox.mapNotNull { item -> item.location?.let { it.latitude to it.longitude } }

    /**
     * Bob's one received but unanswered ping; the call fails unless exactly one exists.
     */
    private fun bobsPing() = bob.state.value.inbox.single { it.pingReceived && !it.pingResponded }

    @Test
    fun askedContactApprovesAndTheLocationOpensOnTheMapAndInAMapsApp() {
        grantLocation()
        FusedLocationStandIn.moveTo(48.8584, 2.2945)
        click("BOB · online")
        click("Ask for location")
        waitFor { bob.state.value.inbox.any { it.pingReceived } }
        bob.approveLocationPing("alice", bobsPing().id)
        // After bob approves, alice must hold exactly his position, with no follow-up left
        // pending.
        compose.waitUntil(30_000) { locations(alice) == listOf(48.8584 to 2.2945) }
        assertFalse(alice.state.value.pendingLocationFollowup)
        // Approving also records alice in bob's shared-with set.
        assertEquals(setOf("alice"), bob.state.value.locationSharedWith)
        // With the device position cleared, the BOB line on the map can only come from the
        // received location.
        FusedLocationStandIn.position = null
        click("My location")
        click("All locations")
        compose.waitForText("BOB: 48.8584, 2.2945")
        click("Open in maps")
        // The started activity's data must equal the URL that buildDirectionsUrl gives for the
        // same coordinates.
        assertEquals(Uri.parse(buildDirectionsUrl(48.8584, 2.2945)), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun deniedRequestSendsNoLocation() {
        grantLocation()
        FusedLocationStandIn.moveTo(1.0, 2.0)
        bob.requestLocation("alice")
        compose.waitForText("BOB wants your location")
        click("Deny BOB")
        compose.waitUntil(30_000) { alice.state.value.pendingLocationConsent == null }
        // A later text that bob does receive shows anything sent earlier has arrived, so the empty
        // location list means none was sent.
        alice.sendTextBlurt("bob", "after the deny")
        waitFor { bob.state.value.inbox.any { it.textBody == "after the deny" } }
        assertEquals(emptyList<Any>(), locations(bob))
    }

    @Test
    fun approvingWithoutLocationPermissionGivesAClearStatus() {
        bob.requestLocation("alice")
        compose.waitForText("BOB wants your location")
        click("Approve")
        // Without grantLocation, approving ends in this status, which names the requester.
        compose.waitForText("Location access is off: allow it for Evlarix to share your location with bob.")
    }

    @Test
    fun replyToggleAnswersAPermittedContactWithoutAsking() {
        grantLocation()
        FusedLocationStandIn.moveTo(40.0, -3.0)
        // Both the global reply toggle and bob's per-contact permission are on before bob asks.
        click("Answer location requests from permitted contacts")
        compose.onNodeWithContentDescription("Details of bob").performScrollTo().performClick()
        click("May get my location on request")
        bob.requestLocation("alice")
        waitFor { locations(bob) == listOf(40.0 to -3.0) }
        // No ping reached alice's inbox, so the location went out without asking her.
        assertTrue(alice.state.value.inbox.none { it.pingReceived })
    }

    private fun tickAt(lat: Double, lng: Double) {
        FusedLocationStandIn.moveTo(lat, lng)
        // Advancing the main looper by one poll interval lets the service read the new position
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationStreamService.POLL_INTERVAL_MS))
    }

    @Test
    fun liveLocationStreamsMovesOfTenMetresToTheChosenContactUntilStopped() {
        grantLocation()
        click("BOB · online")
        click("Live location")
        compose.onNodeWithText("Keep sharing with the selected contacts").performClick()
        compose.onNodeWithText("OK").performClick()
        compose.waitForText("Sharing live location with bob")
        // Robolectric records a started service without running it, so the test builds the service
        // from that intent and starts it itself.
        val start = shadowOf(app).nextStartedService
        assertEquals(LocationStreamService::class.java.name, start.component?.className)
        val service = Robolectric.buildService(LocationStreamService::class.java, start).create().startCommand(0, 1)
        tickAt(52.0, 13.0)
        waitFor { locations(bob) == listOf(52.0 to 13.0) }
        tickAt(52.00005, 13.0) // about 6 m: not sent
        tickAt(52.0002, 13.0) // about 22 m from the last one sent
        waitFor { locations(bob).size == 2 }
        // Only the first and third ticks arrive, so the tick that moved about 6 m was held back.
        assertEquals(listOf(52.0 to 13.0, 52.0002 to 13.0), locations(bob))
        // The stop arrives as a second start command carrying the notification's stop action;
        // alice's streaming flag must then be off.
        service.withIntent(Intent(app, LocationStreamService::class.java).setAction(LocationStreamService.ACTION_STOP_FROM_NOTIF))
            .startCommand(0, 2)
        assertFalse(alice.state.value.liveLocationStreaming)
        // A tick after the stop, followed by a text bob receives, confirms that no third location
        // was sent.
        tickAt(53.0, 14.0)
        alice.sendTextBlurt("bob", "stopped")
        waitFor { bob.state.value.inbox.any { it.textBody == "stopped" } }
        assertEquals(2, locations(bob).size)
    }

    @Test
    fun myLocationAndAllLocationsMapsOpenFromTheTalkTab() {
        grantLocation()
        FusedLocationStandIn.moveTo(51.5007, -0.1246)
        click("My location")
        compose.waitForText("You: 51.5007, -0.1246")
        click("All locations")
        // All locations must replace the My location map, shown by that label vanishing, before
        // the same line is looked for again.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("My location")).fetchSemanticsNodes().isEmpty() }
        compose.waitForText("You: 51.5007, -0.1246")
    }

    @Test
    fun senderMapFromHistoryKeepsBothSharedLocationsAfterTheInboxCapDroppedTheOlder() {
        grantLocation()
        // With the inbox capped at one item, the first location is dropped when the second
        // arrives, as the later locations(alice) check shows.
        alice.setInboxMaxItems(1)
        // These calls let bob answer alice's requests without a prompt, set directly on his view
        // model instead of through the UI.
        bob.setLocationOn(true)
        bob.setLocationSharedWith("alice", true)
        FusedLocationStandIn.moveTo(10.0, 20.0)
        alice.requestLocation("bob")
        compose.waitUntil(30_000) { locations(alice) == listOf(10.0 to 20.0) }
        compose.onNodeWithText("History").performClick()
        click("Sender map")
        compose.waitForText("BOB: 10.0, 20.0")
        FusedLocationStandIn.moveTo(11.0, 21.0)
        alice.requestLocation("bob")
        compose.waitUntil(30_000) { locations(alice) == listOf(11.0 to 21.0) }
        // The reopened sender map must still show both positions, although the inbox now holds
        // only the newer one.
        click("Back")
        click("Sender map")
        compose.waitForText("BOB: 11.0, 21.0")
        compose.waitForText("BOB: 10.0, 20.0")
    }
}
