/*
 * Runs the app as Alice on Robolectric against an in-process relay, while Bob and Carol are plain
 * view models registered on the same relay. The test creates a channel, invites a missing user and
 * two real ones, and has Bob accept and Carol decline. It then checks that Bob holds Alice's
 * content key, Carol has nothing, and Bob's leaving updates Alice's member list.
 */
package com.evlarix.android

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alice uses the app and owns a channel; Bob and Carol are other phones. */
@RunWith(RobolectricTestRunner::class)
class ChannelsTest {
    @get:Rule
    val compose = mainActivityRule()
    /**
     * The relay starts during construction, so relayUrl must be set before the phones below
     * register with it.
     */
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val bob = Phone("bob").registeredViewModel(relayUrl)
    private val carol = Phone("carol").registeredViewModel(relayUrl)

    @After
    fun stopRelay() = relay.shutdown()

    /**
     * Scrolls first, because the field or button may be off screen in the scrolling settings.
     */
    private fun fillAndTap(field: String, text: String, button: String) {
        compose.onNodeWithText(field).performScrollTo().performTextReplacement(text)
        compose.onNodeWithText(button).performScrollTo().performClick()
    }

    @Test
    fun invitedMemberJoinsAndGetsTheKeyAnotherDeclinesThenTheMemberLeaves() {
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ws connected")
        fillAndTap("New channel name", "Crew", "Create")
        compose.waitForText("Crew · owner · key held")
        compose.onNodeWithText("Crew · owner · key held").performScrollTo().performClick()
        // A userid with no account must give an error, not an invite.
        fillAndTap("Invite to Crew by userid", "nobody", "Invite")
        compose.waitForText("There is no user called nobody.")
        fillAndTap("Invite to Crew by userid", "bob", "Invite")
        compose.waitForText("Invited bob.")
        fillAndTap("Invite to Crew by userid", "carol", "Invite")
        compose.waitForText("Invited carol.")

        // Waits for both invites before resolving; single() then asserts each has exactly one.
        waitFor { bob.state.value.channelInvites.isNotEmpty() && carol.state.value.channelInvites.isNotEmpty() }
        bob.resolveChannelInvite(bob.state.value.channelInvites.single().id, accept = true)
        carol.resolveChannelInvite(carol.state.value.channelInvites.single().id, accept = false)
        val channel = compose.activity.viewModel.state.value.channels.single()
        // Accepting must deliver the same content key Alice holds.
        waitFor { bob.state.value.channels.singleOrNull()?.contentKeyB64 == channel.contentKeyB64 }
        compose.waitForText("Members: alice (owner), bob (member)")
        // A declined invite disappears and adds no channel.
        waitFor { carol.state.value.channelInvites.isEmpty() }
        assertEquals(emptyList<Any>(), carol.state.value.channels)

        bob.leaveChannel(channel.id)
        // Allows up to 30 s for the leave to reach Alice's screen.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Members: alice (owner)").fetchSemanticsNodes().isNotEmpty() }
        waitFor { bob.state.value.channels.isEmpty() }
    }
}
