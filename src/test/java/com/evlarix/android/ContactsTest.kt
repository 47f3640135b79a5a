/*
 * Drives the app's contact flows through the Compose UI as alice, while a second client signs in
 * as bob against an in-process RelayServer. Results are checked both in the UI and in the relay's
 * own records. Every test starts from the @Before sign-in: bob registers and opens a socket, then
 * alice registers through the UI. The relay is shut down after each test. connectAliceAndBob
 * approves alice's request from bob's side, and tests that need an existing contact build on it.
 */
package com.evlarix.android

import android.content.Intent
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evlarix.android.net.EvlarixClient
import com.evlarix.stubs.relay.RelayServer
import okhttp3.WebSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Alice uses the app; Bob is another phone, driven through the same client against the relay. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @get:Rule
    val compose = mainActivityRule()
    /**
     * start() runs in the field initializer, so relayUrl is set before bob's client and signIn use
     * it.
     */
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val bob = EvlarixClient(relayUrl)
    private lateinit var bobsSocket: WebSocket

    @Before
    fun signIn() {
        bob.register("bob", "Bob", "2000-01-01")
        // The socket is kept so the offline test can close it; both callbacks ignore whatever bob
        // receives.
        bobsSocket = bob.connectWebSocket("bob", onIncoming = {}, onEvent = {})
        compose.registerThroughUi("alice", relayUrl)
        // Waiting for the connected status means alice's socket is up before any test sends or
        // receives.
        compose.waitForText("ws connected")
    }

    @After
    fun stopRelay() = relay.shutdown()

    private fun addContact(userid: String) {
        compose.onNodeWithText("Add contact by userid").performTextReplacement(userid)
        compose.onNodeWithText("Add").performScrollTo().performClick()
    }

    private fun connectAliceAndBob() {
        addContact("bob")
        compose.waitForText("Waiting for")
        // single() fails the test unless exactly one incoming request reached bob, so a duplicate
        // or missing request is caught here.
        val request = bob.listConnectRequests("bob", "incoming").single()
        bob.approveConnection(request.id, "bob")
        compose.waitForText("Bob · online")
    }

    @Test
    fun addedContactWhoApprovesShowsUpOnlineOnBothSides() {
        connectAliceAndBob()
        assertTrue(relay.related("alice", "bob"))
        // Alice must have exactly one identity, and its contact set must be just bob.
        assertEquals(setOf("bob"), compose.activity.viewModel.state.value.identities.single().contactUserids)
    }

    @Test
    fun cancelledRequestLeavesNothingPending() {
        addContact("bob")
        compose.waitForText("Waiting for")
        compose.onNodeWithText("Cancel").performScrollTo().performClick()
        // The wait is on view-model state, so alice's outgoing list is empty before the relay is
        // asked whether bob still has an incoming request.
        compose.waitUntil(30_000) { compose.activity.viewModel.state.value.outgoingRequests.isEmpty() }
        assertEquals(emptyList<Any>(), bob.listConnectRequests("bob", "incoming"))
    }

    @Test
    fun blockAndUnblockFromTheContactDetail() {
        connectAliceAndBob()
        compose.onNodeWithContentDescription("Details of bob").performClick()
        compose.onNodeWithText("Block").performScrollTo().performClick()
        compose.waitForText("Blocked")
        // The check runs straight after the label shows, so the relay must already hold the block
        // by the time Blocked appears.
        assertEquals(setOf("bob"), relay.blocks("alice"))
        compose.onNodeWithText("Unblock").performScrollTo().performClick()
        compose.waitUntil(30_000) { relay.blocks("alice").isEmpty() }
    }

    @Test
    fun inviteSentBySmsAndRedeemedMakesContacts() {
        compose.onNodeWithText("Invite by SMS").performScrollTo().performClick()
        compose.waitForText("created.")
        // The SMS goes out as a started activity, which the Robolectric shadow records instead of
        // opening a messaging app.
        val sms = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        // The invite code is whatever follows the last slash in the message body; a body ending in
        // /abc yields abc.
        val code = sms.getStringExtra("sms_body")!!.substringAfterLast('/')
        bob.redeemInvite(code, "bob")
        compose.waitForText("Bob · online")
    }

    @Test
    fun unknownAndBlankUseridsGiveAClearStatus() {
        addContact("nobody")
        compose.waitForText("There is no user called nobody.")
        // Two spaces check that whitespace-only input is treated as blank, not looked up as a
        // userid.
        addContact("  ")
        compose.waitForText("Enter a userid to add.")
    }

    @Test
    fun aContactWhoWentOfflineShowsOfflineWhenTheTalkTabShowsAgain() {
        connectAliceAndBob()
        // 1000 is the normal-closure code for a WebSocket.
        bobsSocket.close(1000, null)
        // Waiting for the relay to mark bob offline first means the tab switch below can only pick
        // up the change from the relay.
        compose.waitUntil(30_000) { !relay.isOnline("bob") }
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Talk").performClick()
        compose.waitForText("Bob · offline")
    }
}
