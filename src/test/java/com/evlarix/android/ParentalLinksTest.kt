/*
 * Drives the main activity as Pat through the UI, while Alice, Bob and Carol run as view models
 * against the same local RelayServer. The relay starts while the test instance is built, so all
 * three phones are registered before any test runs, and it is shut down after each test. The test
 * checks that a request the other phone approved adds no contact until Pat acts, then has Pat
 * approve one such request and reject another.
 */
package com.evlarix.android

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Pat uses the app and is Alice's parent; Alice, Bob and Carol are other phones. */
@RunWith(RobolectricTestRunner::class)
class ParentalLinksTest {
    @get:Rule
    val compose = mainActivityRule()
    /**
     * Fields initialise top to bottom, so the relay must be started before the phones below
     * register against relayUrl.
     */
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val alice = Phone("alice").registeredViewModel(relayUrl)
    private val bob = Phone("bob").registeredViewModel(relayUrl)
    private val carol = Phone("carol").registeredViewModel(relayUrl)

    @After
    fun stopRelay() = relay.shutdown()

    /** Alice asks [other] to connect and [other] approves; the request then waits for Alice's parent. */
    private fun requestApprovedBy(other: EvlarixViewModel, userid: String) {
        alice.addContact(userid)
        waitFor { other.state.value.incomingRequests.isNotEmpty() }
        // single() fails the test unless exactly one request has reached the other phone.
        other.approveRequest(other.state.value.incomingRequests.single().id)
    }

    @Test
    fun parentOpensTheChildAndApprovesOneContactRequestAndRejectsAnother() {
        compose.registerThroughUi("pat", relayUrl)
        compose.waitForText("ws connected")
        alice.linkParent("pat")
        compose.waitForText("Open ALICE")
        compose.onNodeWithText("Open ALICE").performScrollTo().performClick()
        compose.waitForText("No contacts yet")

        requestApprovedBy(bob, "bob")
        compose.waitForText("ALICE → BOB")
        // Bob's approval alone must not link them while Alice's parent has not yet decided.
        assertFalse("bob" in alice.state.value.contactUserids)
        compose.onNodeWithText("Approve").performClick()
        compose.waitForText("BOB (bob)")
        waitFor { "bob" in alice.state.value.contactUserids && "alice" in bob.state.value.contactUserids }

        requestApprovedBy(carol, "carol")
        compose.waitForText("ALICE → CAROL")
        compose.onNodeWithText("Reject").performClick()
        // Carol's request is the latest one the relay holds, so last() is the one Pat just
        // rejected.
        compose.waitUntil(30_000) { relay.requests().last().status == "rejected" }
        assertFalse(relay.related("alice", "carol"))
    }
}
