/*
 * Exercises the History tab with bob signed in through the UI, while other users run as separate
 * view models from Phone(...).registeredViewModel. The contact helper has each such phone request
 * bob, approves the request from bob's view model, and waits until the phone lists bob. Sends made
 * afterwards therefore go to an established contact. Tests send texts, option prompts or forwards
 * between the view models, then assert on the tab's text and on each view model's state. One test
 * writes straight into bob's _state to place a voice item without going through the relay.
 */
package com.evlarix.android

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evlarix.stubs.relay.RelayServer
import kotlinx.coroutines.flow.update
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** Bob uses the app; Alice (and Carol) are other phones that become his contacts on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class HistoryTabTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    /**
     * A getter, so each use reads the activity's current view model instead of one captured before
     * the rule launched the activity.
     */
    private val bob get() = compose.activity.viewModel

    @Before
    fun signIn() {
        compose.registerThroughUi("bob", relayUrl)
        compose.waitForText("ws connected")
    }

    @After
    fun stopRelay() = relay.shutdown()

    /** A phone called [name] that asks Bob to connect, and Bob approves. */
    private fun contact(name: String): EvlarixViewModel {
        val phone = Phone(name).registeredViewModel(relayUrl)
        phone.addContact("bob")
        // Approval waits until the request reaches bob's state; single() then requires exactly one
        // request from that requester.
        compose.waitUntil(30_000) { bob.state.value.incomingRequests.any { it.requester == name } }
        bob.approveRequest(bob.state.value.incomingRequests.single { it.requester == name }.id)
        // Waiting until the phone sees bob as a contact keeps later sends from racing the
        // approval.
        compose.waitUntil(30_000) { "bob" in phone.state.value.contactUserids }
        return phone
    }

    private fun openHistory() = compose.onNodeWithText("History").performClick()

    @Test
    fun twoTextsFromAContactShowInHistory() {
        val alice = contact("alice")
        openHistory()
        compose.waitForText("Nothing received or sent yet.")
        // Go to Talk must leave the History tab, which the add-contact field appearing confirms.
        compose.onNodeWithText("Go to Talk").performClick()
        compose.waitForText("Add contact by userid")
        alice.sendTextBlurt("bob", "first text")
        // Waiting for the first text to land fixes the order of arrival before the second is sent.
        compose.waitUntil(30_000) { bob.state.value.inbox.size == 1 }
        alice.sendTextBlurt("bob", "second text")
        openHistory()
        compose.waitForText("ALICE: second text")
        compose.onNodeWithText("ALICE: first text").assertExists()
    }

    @Test
    fun cancelledPromptShowsCancelledAndTheOtherIsAnsweredFromTheBanner() {
        val alice = contact("alice")
        alice.sendOptionsPrompt("bob", "Lunch at noon?", listOf("Yes", "No"), urgent = false, notifyOnChange = true)
        alice.sendOptionsPrompt("bob", "Dinner?", listOf("Pasta", "Soup"), urgent = true, notifyOnChange = true)
        openHistory()
        compose.waitForText("Urgent question from ALICE")
        compose.waitForText("2 pending questions")
        // Alice's sent prompts are map values; the dinner prompt is found by its text to get the
        // msgId that the cancel needs.
        val dinner = alice.state.value.sentOptionsPrompts.values.single { it.promptText == "Dinner?" }
        alice.cancelOptionsPrompt(dinner.msgId)
        compose.waitForText("Cancelled")
        // After the cancel, the urgent banner must disappear while the lunch prompt still shows as
        // unanswered.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Urgent question from ALICE")).fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Not answered yet").assertExists()

        // The count drops from 2 to 1, and tapping the banner opens the lunch prompt, whose Yes
        // option is then clicked.
        compose.onNodeWithText("1 pending question — tap to answer.").performClick()
        compose.onNodeWithText("Yes").performClick()
        // The answer counts as received only when alice's view model holds Yes as its one
        // last-selected value.
        compose.waitUntil(30_000) { alice.state.value.sentOptionsPromptLastSelected.values.toList() == listOf("Yes") }
        compose.waitForText("You answered: Yes")
    }

    @Test
    fun replayedVoiceItemPlaysOnTheSpeakerAndCountsAsPlayed() {
        // A 64-byte file is registered with Robolectric's MediaPlayer shadow as a 1000 ms clip
        // with no preparation delay.
        val clip = File(compose.activity.filesDir, "clip.m4a").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.absolutePath), ShadowMediaPlayer.MediaInfo(1000, 0))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Every player the app creates is captured, so the test can assert exactly one was
        // started.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // The voice item goes directly into bob's state with a file and no text, bypassing the
        // relay.
        bob._state.update {
            it.copy(inbox = listOf(InboxItem("clip-1", "alice", "ALICE", System.currentTimeMillis(), file = clip)))
        }
        openHistory()
        compose.onNodeWithText("Replay").performScrollTo().performClick()
        compose.waitForText("ALICE: voice message · played")
        // Replay must start one player, mark the item consumed and leave no error message.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertTrue(bob.state.value.inbox.single().consumed)
        assertNull(bob.state.value.errorMessage)
    }

    @Test
    fun receivedTextForwardedToAnotherContact() {
        val alice = contact("alice")
        val carol = contact("carol")
        alice.sendTextBlurt("bob", "pass it on")
        openHistory()
        compose.waitForText("ALICE: pass it on")
        compose.onNodeWithText("Forward").performScrollTo().performClick()
        compose.onNodeWithText("CAROL").performClick()
        compose.waitUntil(20_000) { carol.state.value.inbox.isNotEmpty() }
        val forwarded = carol.state.value.inbox.single()
        // The forward arrives at carol as a text from bob, not from alice, with the body
        // unchanged.
        assertEquals("pass it on" to "bob", forwarded.textBody to forwarded.fromUserid)
    }

    @Test
    fun sentLinesNameTheRecipientOfEachMessage() {
        contact("alice")
        contact("carol")
        // Sending to two contacts lets each sent line be checked for naming its own recipient.
        bob.sendTextBlurt("alice", "to alice")
        bob.sendTextBlurt("carol", "to carol")
        openHistory()
        compose.waitForText("Text to ALICE: delivered")
        compose.waitForText("Text to CAROL: delivered")
    }
}
