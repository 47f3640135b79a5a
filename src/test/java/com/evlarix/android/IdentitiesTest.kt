/*
 * Covers several identities on the phone running MainActivity, and what happens when a contact
 * deletes their account. signIn registers a userid through the UI and waits for that identity's
 * connected header; calling it again after Add identity creates a second identity. Other users are
 * separate view models. contactWithKeys has one request bob, approves it in the UI, and waits for
 * a text to arrive, so the first exchange has finished before any deletion notice. The deletion
 * tests pick an option from the notice and check contacts, inbox, status and relay records.
 */
package com.evlarix.android

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.evlarix.android.blurt.ContactActionStore
import com.evlarix.android.net.EvlarixClient
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Identities on the phone that runs MainActivity; the other people are phones of their own. */
@RunWith(RobolectricTestRunner::class)
class IdentitiesTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()

    @After
    fun stopRelay() = relay.shutdown()

    /**
     * Reads a fresh state snapshot on each call, which is what lets it be polled inside waitUntil.
     */
    private fun state() = compose.activity.viewModel.state.value

    private fun signIn(userid: String) {
        compose.registerThroughUi(userid, relayUrl)
        // The header pairs the uppercased userid with the userid; alice gives ALICE (alice) · ws
        // connected.
        compose.waitForText("${userid.uppercase()} ($userid) · ws connected")
    }

    private fun openIdentities() = compose.onNodeWithText("Identities").performClick()

    @Test
    fun secondIdentitySwitchingAndEachOnesUnreadCount() {
        signIn("alice")
        openIdentities()
        compose.onNodeWithText("Add identity").performClick()
        signIn("bob")
        val carol = Phone("carol").registeredViewModel(relayUrl)
        // Both contacts are made directly on the relay, skipping the request and approval flow.
        relay.connect("carol", "alice")
        relay.connect("carol", "bob")

        carol.sendTextBlurt("alice", "for alice")
        // The unread count is expected only after carol's text sits in alice's relay queue.
        compose.waitUntil(30_000) { relay.queue("alice").isNotEmpty() }
        openIdentities()
        compose.waitForText("ALICE (alice) · 1 unread")
        compose.onNodeWithText("Switch to ALICE").performClick()
        // After switching to alice, her text reaches the inbox.
        compose.waitUntil(30_000) { state().inbox.any { it.textBody == "for alice" } }

        carol.sendTextBlurt("bob", "for bob")
        compose.waitUntil(30_000) { relay.queue("bob").isNotEmpty() }
        openIdentities()
        compose.waitForText("BOB (bob) · 1 unread")
        // Removing bob needs the confirming Remove; afterwards the relay has no user bob and only
        // alice is left on the phone.
        compose.onNodeWithText("Remove BOB").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitUntil(30_000) { relay.user("bob") == null && state().identities.map { it.userid } == listOf("alice") }
    }

    /** Another phone, [name], that becomes a contact of Bob (this phone) with keys exchanged. */
    private fun contactWithKeys(name: String): EvlarixViewModel {
        val phone = Phone(name).registeredViewModel(relayUrl)
        phone.addContact("bob")
        compose.waitForText("wants to connect")
        // Approval happens in bob's UI on the connect notice.
        compose.onNodeWithText("Approve").performScrollTo().performClick()
        compose.waitUntil(30_000) { "bob" in phone.state.value.contactUserids }
        phone.sendTextBlurt("bob", "hi from $name")
        // Waiting for the text in bob's inbox means the first message between the two has
        // completed before the helper returns.
        compose.waitUntil(30_000) { state().inbox.any { it.textBody == "hi from $name" } }
        return phone
    }

    /** Bob (this phone) and Alice are contacts with keys exchanged; Alice deletes her account. */
    private fun aliceDeletesHerAccount(replacementUserid: String?): EvlarixViewModel {
        signIn("bob")
        val alice = contactWithKeys("alice")
        // The middle argument carries the replacement userid; passing null means no replacement is
        // named.
        alice.deleteAccount("moving on", replacementUserid, "bye")
        compose.waitForText("deleted their account")
        return alice
    }

    @Test
    fun contactWhoDeletedTheirAccountIsRenamedToTheReplacement() {
        // alice2 must exist on the relay for the rename option to name it.
        EvlarixClient(relayUrl).register("alice2", "ALICE", "2000-01-01")
        val alice = aliceDeletesHerAccount("alice2")
        compose.onNodeWithText("Rename in place → alice2").performClick()
        compose.waitUntil(30_000) { state().contactUserids == setOf("alice2") }
        // The existing inbox item's sender becomes alice2, so history follows the rename.
        assertEquals(listOf("alice2"), state().inbox.map { it.fromUserid })
        // Alice's phone forgets her only after the relay has deleted her, which may come later.
        compose.waitUntil(30_000) { relay.user("alice") == null && alice.state.value.identities.isEmpty() }
    }

    @Test
    fun contactWhoDeletedTheirAccountIsDeletedWithTheirHistory() {
        aliceDeletesHerAccount(null)
        compose.onNodeWithText("Delete contact + history").performClick()
        compose.waitUntil(30_000) { state().contactUserids.isEmpty() && state().inbox.isEmpty() }
    }

    @Test
    fun twoAccountDeleteNoticesWaitTheirTurnAndOneLeftForLaterIsOfferedAgainOnTheDetail() {
        signIn("bob")
        val alice = contactWithKeys("alice")
        val carol = contactWithKeys("carol")
        // Each deletion waits for the relay to drop the user, so the two notices arrive in a fixed
        // order.
        alice.deleteAccount(null, null, null)
        compose.waitUntil(30_000) { relay.user("alice") == null }
        carol.deleteAccount(null, null, null)
        compose.waitUntil(30_000) { relay.user("carol") == null }
        compose.waitForText("ALICE deleted their account")
        // Decide later moves on to carol's notice, which shows only after alice's has been dealt
        // with.
        compose.onNodeWithText("Decide later").performClick()
        compose.waitForText("CAROL deleted their account")
        compose.onNodeWithText("Keep contact, mark deleted").performClick()
        compose.waitUntil(30_000) { state().contactStatus["carol"] == ContactActionStore.STATUS_USER_DELETED }
        // The deferred decision is offered again on alice's detail screen; archiving there sets
        // her status to archived.
        compose.onNodeWithContentDescription("Details of alice").performScrollTo().performClick()
        compose.onNodeWithText("Decide about their deleted account").performScrollTo().performClick()
        compose.onNodeWithText("Archive (keep history)").performClick()
        compose.waitUntil(30_000) { state().contactStatus["alice"] == ContactActionStore.STATUS_ARCHIVED }
        // Archiving takes alice out of the contact set, while carol, kept and marked deleted,
        // stays.
        assertEquals(setOf("carol"), state().contactUserids)
    }
}
