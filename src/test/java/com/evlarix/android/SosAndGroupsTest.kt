/*
 * Tests SOS and groups with Alice on the activity and Bob and Carl as view-model phones. Location
 * and microphone are replaced by shadows. @Before registers Alice, has Bob and Carl each ask to
 * connect, approves both requests and waits until all three sides list the contacts. Bob and Carl
 * never connect with each other. The tests drive SOS through the UI, from tapping SOS through the
 * countdown to confirming. They advance the main looper's clock to move the countdown and the
 * audio timer, and check alerts, vibration, clips, the audit store and group introductions.
 */
package com.evlarix.android

import android.Manifest
import android.os.Looper
import android.os.Vibrator
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evlarix.android.blurt.SosAuditStore
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import com.evlarix.stubs.devices.MicrophoneStandIn
import com.evlarix.stubs.location.FusedLocationStandIn
import java.time.Duration

/** Alice uses the app; Bob and Carl are two more phones, both Alice's contacts but strangers to each other. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FusedLocationStandIn::class, MicrophoneStandIn::class])
class SosAndGroupsTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private lateinit var bob: EvlarixViewModel
    private lateinit var carl: EvlarixViewModel
    private val alice get() = compose.activity.viewModel

    @Before
    fun signIn() {
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
        bob = Phone("bob").registeredViewModel(relayUrl)
        carl = Phone("carl").registeredViewModel(relayUrl)
        bob.addContact("alice")
        carl.addContact("alice")
        // Approval waits until both requests are in, so the forEach approves exactly two.
        waitFor { alice.state.value.incomingRequests.size == 2 }
        alice.state.value.incomingRequests.forEach { alice.approveRequest(it.id) }
        waitFor { alice.state.value.contactUserids.size == 2 && listOf(bob, carl).all { "alice" in it.state.value.contactUserids } }
    }

    @After
    fun stopRelay() = relay.shutdown()

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Opens the Talk tab and taps through SOS and "Send SOS", which starts the countdown.
     */
    private fun tapSos() {
        compose.onNodeWithText("Talk").performClick()
        tap("SOS")
        tap("Send SOS")
    }

    /** Taps SOS, lets the countdown run a second (past the confirm's tap guard) and confirms. */
    private fun sendSosThroughUi() {
        tapSos()
        compose.waitForText("in 5 s")
        // Advancing the main looper by one second moves the countdown from 5 s to 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitForText("in 4 s")
        tap("Confirm SOS")
        compose.waitForText("SOS active")
    }

    private fun saveCircleThroughUi(vararg handles: String) {
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Safety circle:", substring = true).performScrollTo().performClick()
        // The taps use display handles such as "BOB"; with no handles, the circle is saved empty.
        handles.forEach(::tap)
        tap("Save safety circle")
    }

    @Test
    fun sosAlertsTheCircleWithAlicesLocationUntilSheStopsIt() {
        val app = RuntimeEnvironment.getApplication()
        // With fine location granted and the shadow placed at 52.5, 13.4 with 8 m accuracy, the
        // alert has a known location to carry.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        FusedLocationStandIn.moveTo(52.5, 13.4, 8f)
        saveCircleThroughUi("BOB", "CARL")
        compose.waitForText("2 people will be alerted")
        sendSosThroughUi()
        val expected = LocationData(52.5, 13.4, 8f)
        waitFor { listOf(bob, carl).all { it.state.value.incomingSosAlerts.singleOrNull()?.location == expected } }
        assertEquals("ALICE", bob.state.value.incomingSosAlerts.single().fromHandle)
        // The alert is loud: the phones vibrate in the SOS pattern, whatever their incoming behaviour.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // The pattern alternates off and on times in ms: no delay, then three 600 ms pulses
        // separated by 200 ms pauses.
        waitFor { vibrator.pattern.contentEquals(longArrayOf(0, 600, 200, 600, 200, 600)) }
        // Tapping the active status offers "Turn off".
        compose.onNodeWithText("SOS active", substring = true).performClick()
        tap("Turn off")
        waitFor { listOf(bob, carl).all { it.state.value.incomingSosAlerts.isEmpty() && it.state.value.sosStatus == "ALICE's SOS has ended." } }
    }

    @Test
    fun aCircleThatAskedForAudioGetsAClipEvery15sDuringTheSos() {
        alice.setSosAudioEvidenceEnabled(true)
        // Set up on the view model directly: audio evidence on and a circle holding bob that asked
        // for audio every 15 s.
        alice.saveSafetyCircle(null, setOf("bob"), audioEvery15s = true)
        // Each recording the shadow microphone makes returns these two bytes.
        MicrophoneStandIn.clip = byteArrayOf(9, 9)
        sendSosThroughUi()
        // Recording has to be under way before the clock moves, or the 15 s interval would start
        // later.
        waitFor { MicrophoneStandIn.recording }
        // Advancing 15 s completes exactly one interval, hence "Audio clips sent: 1".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        compose.waitForText("Audio clips sent: 1")
        waitFor { bob.state.value.inbox.any { it.isSosAudio } && bob.state.value.inbox.any { it.file != null } }
        assertArrayEquals(byteArrayOf(9, 9), bob.state.value.inbox.firstNotNullOf { it.file }.readBytes())
        // Bob's inbox as his next start loads it still marks the clip as SOS audio from the circle.
        val sos = bob.state.value.inbox.first { it.isSosAudio }
        // A new InboxRepository reads Bob's inbox back from his storage, as his next start would.
        val reloaded = InboxRepository(Phone("bob")).load(bob.state.value.activeIdentityId!!).single { it.id == sos.id }
        // The clip's group id is that of Alice's only group, the circle saved above.
        assertEquals(true to alice.state.value.groups.single().groupId, reloaded.isSosAudio to reloaded.sosAudioGroupId)
        assertEquals(SosAuditStore.EVENT_AUDIO_CLIP, SosAuditStore(SosAuditStore.defaultStoreFile(compose.activity, "alice")).list().last().event)
    }

    @Test
    fun cancellingDuringTheCountdownSendsNothing() {
        saveCircleThroughUi("BOB")
        tapSos()
        compose.waitForText("in 5 s")
        tap("Cancel")
        compose.waitForText("nothing was sent")
        // Ten seconds is well past the 5 s countdown, so a send that was still pending would have
        // gone out by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // A text sent afterwards arrives, and nothing came before it.
        alice.sendTextBlurt("bob", "all good")
        // The text serves as a marker: by the time it arrives, an earlier alert would have arrived
        // too.
        waitFor { bob.state.value.inbox.any { it.textBody == "all good" } }
        assertEquals(emptyList<IncomingSosAlert>(), bob.state.value.incomingSosAlerts)
        // A cancelled countdown leaves no entry in Alice's SOS audit.
        assertEquals(emptyList<Any>(), SosAuditStore(SosAuditStore.defaultStoreFile(compose.activity, "alice")).list())
    }

    @Test
    fun sosWithNoOneInTheCircleGivesAClearStatus() {
        tapSos()
        // With no circle saved at all, SOS stops at this status.
        compose.waitForText("No safety circle yet")
        saveCircleThroughUi()
        compose.waitForText("just you so far")
        tapSos()
        // Now a circle exists, named "SOS Group", but it has no members to alert.
        compose.waitForText("No one in “SOS Group” can be alerted yet")
    }

    @Test
    fun joiningAGroupAsksItsMembersBobDoesNotKnowToConnect() {
        compose.onNodeWithText("Settings").performClick()
        // Opens the group editor, where a group can be created with a name and members.
        compose.onNodeWithText("Groups:", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Group name").performScrollTo().performTextReplacement("Hikers")
        tap("BOB")
        tap("CARL")
        tap("Save group")
        waitFor { bob.state.value.pendingGroupRequest?.groupName == "Hikers" }
        // Alice is already Bob's contact, so carl is the only member Bob has to meet.
        assertEquals(listOf("carl"), bob.state.value.pendingGroupRequest!!.missing.map { it.userid })
        bob.approvePendingGroupRequest()
        // Approving makes Bob ask carl to connect, and the request names the group that introduced
        // them.
        waitFor { carl.state.value.incomingRequests.any { it.requester == "bob" && it.introducedViaGroup?.name == "Hikers" } }
        assertEquals(listOf("Hikers"), bob.state.value.groups.map { it.name })
    }
}
