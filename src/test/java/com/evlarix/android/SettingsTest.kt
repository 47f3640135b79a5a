/*
 * Tests settings made in the Settings tab. It checks that they survive a relaunch and take effect
 * on incoming clips, that "keep connected" starts a background service which its Stop action ends,
 * and that a blank or zero recording limit is refused. Each test launches the activity itself, and
 * the alice getter reads the view model of whatever activity the scenario holds, so it follows a
 * relaunch. Extra phones go into phones, and stop() clears their view models, closes the scenario
 * and shuts the relay down.
 */
package com.evlarix.android

import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.evlarix.android.ads.AdLocationConsent
import com.evlarix.android.audio.IncomingBlurtBehavior
import com.evlarix.android.net.DirectoryEntry
import com.evlarix.android.service.ConnectionService
import com.evlarix.stubs.relay.RelayServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Alice changes her settings in the Settings tab; Bob is another phone. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every test must call startAsAlice() before using it, since stop() closes it without a check.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private val phones = mutableListOf<EvlarixViewModel>()

    private val alice: EvlarixViewModel
        get() {
            // onActivity runs its block before returning, so vm is set when it is read.
            lateinit var vm: EvlarixViewModel
            scenario.onActivity { vm = it.viewModel }
            return vm
        }

    @After
    fun stop() {
        scenario.close()
        // A throwaway ViewModelStore clears each extra phone's view model, ending it together with
        // the test.
        ViewModelStore().apply { phones.forEachIndexed { i, vm -> put("$i", vm) } }.clear()
        relay.shutdown()
    }

    private fun startAsAlice() {
        scenario = launchMainActivity()
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
    }

    private fun openSettings() = compose.onNodeWithText("Settings").performClick()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(value)

    @Test
    fun settingsAreKeptAcrossARestartAndTakeEffect() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Collects every MediaPlayer shadow created from here on, so the test can later prove that
        // none was made.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        startAsAlice()
        val bob = Phone("bob").registeredViewModel(relayUrl).also { phones += it }
        alice.addContact("bob")
        waitFor { bob.state.value.incomingRequests.isNotEmpty() }
        bob.approveRequest(bob.state.value.incomingRequests.single().id)
        waitFor { "bob" in alice.state.value.contactUserids }

        openSettings()
        tap("Silent")
        type("Inbox size", "2")
        tap("Tell senders when I played their blurts")
        tap("Approximate")
        // Played-receipts consent is kept on the relay, so the test waits for the relay to have it
        // before the restart.
        waitFor { relay.user("alice")!!.playedReceiptsConsent }

        scenario.close()
        // The new activity has to load all four settings from storage.
        scenario = launchMainActivity()
        compose.waitForText("ws connected")
        openSettings()
        compose.onNodeWithText("Silent").assertIsSelected()
        val s = alice.state.value
        assertEquals(IncomingBlurtBehavior.NOTHING, s.notificationBehavior)
        assertEquals(2, s.inboxMaxItems)
        assertTrue(s.playedReceiptsConsent)
        assertEquals(AdLocationConsent.APPROXIMATE, s.adLocationConsent)

        val toAlice = DirectoryEntry("alice", "ALICE", online = true)
        // Clip n carries the single byte n. With the inbox capped at 2, the sizes run 1, 2, 2, and
        // the last item is always the newest clip.
        for (n in 1..3) {
            // The first clip may wait for the key negotiation; it is held and sends by itself.
            runCatching { runBlocking { bob.sendBlurtToRecipient(bob.state.value.identities.single(), toAlice, byteArrayOf(n.toByte())) } }
            waitFor { alice.state.value.inbox.let { it.size == minOf(n, 2) && it.last().file?.readBytes()?.first() == n.toByte() } }
        }
        // Clip 1 was dropped when clip 3 arrived, leaving clips 2 and 3 in order.
        assertEquals(listOf(2, 3), alice.state.value.inbox.map { it.file!!.readBytes().first().toInt() })
        // Played at once, a clip starts within a second here; give it two, then none may have played.
        runCatching { waitFor(2_000) { players.isNotEmpty() } }
        assertEquals(emptyList<ShadowMediaPlayer>(), players)
    }

    @Test
    fun keepConnectedRunsTheServiceInTheBackgroundUntilItsStopAction() {
        startAsAlice()
        assertTrue(alice.state.value.keepConnectedInBackground)
        // Moving to CREATED puts the activity in the background, which is what starts the service.
        scenario.moveToState(Lifecycle.State.CREATED)
        val started = shadowOf(app).nextStartedService
        assertEquals(ConnectionService::class.java.name, started.component!!.className)

        // The service is built with the very intent the app started it with, and receives start id
        // 1.
        val controller = Robolectric.buildService(ConnectionService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Evlarix — ALICE", shadowOf(notification).contentTitle)
        val stop = notification.actions.single { it.title == "Stop" }.actionIntent
        // Delivers the Stop action's saved intent as the second command, start id 2.
        controller.withIntent(shadowOf(stop).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        scenario.moveToState(Lifecycle.State.RESUMED)
        // Stopping from the notification also turns the setting off.
        assertFalse(alice.state.value.keepConnectedInBackground)
        openSettings()
        compose.onNodeWithText("Stay connected in the background").assertIsOff()
        scenario.moveToState(Lifecycle.State.CREATED)
        // Back in the background with the setting off, no service is started.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun aRecordingLimitThatIsBlankOrZeroIsRefused() {
        startAsAlice()
        openSettings()
        type("Recording limit (s)", "")
        // The current value of 3 is kept and the input is rejected.
        compose.waitForText("Not taken; it stays 3")
        type("Recording limit (s)", "0")
        compose.waitForText("Not taken; it stays 3")
        assertEquals(3, alice.state.value.recordDurationSec)
        // The refused values were never written to preferences.
        assertFalse(app.getSharedPreferences("evlarix", Context.MODE_PRIVATE).contains("notify_record_duration_sec_v1"))
    }
}
