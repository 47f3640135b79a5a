/*
 * Runs the app as Alice on Robolectric with Bob as a separate view model on an in-process relay.
 * Before each test, Bob becomes an approved, online contact. The tests check the composer's
 * recipient and blank-text rules, urgent options prompts answered and then changed, and that the
 * Talk tab leaves both the contact detail and the composer.
 */
package com.evlarix.android

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Alice uses the app; Bob is another phone, a contact of hers on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ComposeTextAndPromptTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private lateinit var bob: EvlarixViewModel

    /**
     * Alice registers through the UI and asks for Bob, Bob approves, and the "online" row shows
     * the contact is ready.
     */
    @Before
    fun connect() {
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
        bob = Phone("bob").registeredViewModel(relayUrl)
        compose.activity.viewModel.addContact("bob")
        // The request reaches Bob through the relay, so this waits before approving it.
        compose.waitUntil(30_000) { bob.state.value.incomingRequests.isNotEmpty() }
        bob.approveRequest(bob.state.value.incomingRequests.single().id)
        compose.waitForText("BOB · online")
    }

    @After
    fun stopRelay() = relay.shutdown()

    /**
     * Selecting Bob's row first gives the Text button exactly one recipient.
     */
    private fun openComposeForBob() {
        compose.onNodeWithText("BOB · online").performClick()
        compose.onNodeWithText("Text").performScrollTo().performClick()
        compose.waitForText("Send options to BOB")
    }

    @Test
    fun composeWantsOneRecipientSendsNoBlankTextAndShowsTheSentTextDelivered() {
        // With no row selected, Text refuses with a toast and opens nothing.
        compose.onNodeWithText("Text").performScrollTo().performClick()
        assertEquals("Pick exactly one recipient to send text to.", ShadowToast.getTextOfLatestToast())
        openComposeForBob()
        // A whitespace-only question must leave Send disabled.
        compose.onNodeWithText("Question").performTextReplacement("   ")
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNodeWithText("Question").performTextReplacement("hello bob")
        compose.onNodeWithText("Send").performScrollTo().performClick()
        compose.waitUntil(30_000) { bob.state.value.inbox.isNotEmpty() }
        // Bob's inbox must hold exactly the sent text.
        assertEquals(listOf("hello bob"), bob.state.value.inbox.map { it.textBody })
        compose.onNodeWithText("History").performClick()
        compose.waitForText(": delivered")
    }

    @Test
    fun urgentPromptAnsweredShowsTheResponseThenTheChangedAnswer() {
        openComposeForBob()
        compose.onNodeWithText("Question").performTextReplacement("Which colour?")
        compose.onNodeWithText("Option 1").performTextReplacement("Red")
        compose.onNodeWithText("Option 2").performTextReplacement("Green")
        compose.onNodeWithText("Add option").performScrollTo().performClick()
        compose.onNodeWithText("Option 3").performTextReplacement("Blue")
        // Clicks the first toggleable node on screen; Bob is then expected to receive the message
        // as a pending urgent prompt.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        compose.onNodeWithText("Send").performScrollTo().performClick()

        compose.waitUntil(30_000) { bob.state.value.pendingUrgentOptionsPrompt != null }
        val prompt = bob.state.value.pendingUrgentOptionsPrompt!!
        assertEquals(listOf("Red", "Green", "Blue"), prompt.options)
        bob.respondToPrompt(prompt.msgId, "Green")
        compose.waitForText("Response from BOB")
        compose.onNodeWithText("Got it").performClick()
        // Dismissing the response on Alice's side must not leave the prompt queued for Bob.
        assertEquals(emptyList<Any>(), bob.state.value.pendingUrgentOptionsPromptQueue)

        // A second answer to the same msgId counts as a change, so the dialog and history show
        // both answers.
        bob.respondToPrompt(prompt.msgId, "Blue")
        compose.waitForText("BOB changed their answer")
        compose.waitForText("Changed from: Green")
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("History").performClick()
        compose.waitForText("BOB answered \"Which colour?\": Blue (changed from Green)")
        assertEquals(OptionsPromptHistoryState.ANSWER_CHANGED, bob.state.value.optionsPromptsInline.getValue(prompt.msgId).historyState)
    }

    @Test
    fun aTabLeavesTheContactDetailAndTheComposer() {
        // Opens the contact detail through its content description, then checks that the Talk tab
        // returns to the main screen.
        compose.onNodeWithContentDescription("Details of bob").performClick()
        compose.waitForText("Incoming blurts from this contact")
        compose.onNodeWithText("Talk").performClick()
        compose.waitForText("Add contact by userid")
        openComposeForBob()
        compose.onNodeWithText("History").performClick()
        compose.onNodeWithText("Talk").performClick()
        compose.waitForText("Add contact by userid")
    }
}
