/*
 * Registers through the main activity's UI against a local RelayServer and checks both sides: the
 * relay's user table and online flag, and the identities the activity's view model holds. One test
 * uses a valid userid; the other uses a blank userid and one already taken, expecting a failure
 * status and no identity.
 */
package com.evlarix.android

import com.evlarix.android.net.EvlarixClient
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()

    @After
    fun stopRelay() = relay.shutdown()

    private fun register(userid: String) = compose.registerThroughUi(userid, relayUrl)

    private fun waitForText(text: String) = compose.waitForText(text)

    @Test
    fun registeringStoresTheIdentityConnectsAndShowsTheTabs() {
        register("alice")
        waitForText("History")
        waitForText("ws connected")
        assertNotNull(relay.user("alice"))
        assertEquals("alice", compose.activity.viewModel.state.value.identities.single().userid)
        assertEquals(true, relay.isOnline("alice"))
    }

    @Test
    fun blankAndTakenUseridsLeaveAClearStatusAndNoIdentity() {
        register("   ")
        waitForText("Registration failed")
        // Carol is registered directly with the relay, so the UI attempt that follows collides
        // with her.
        EvlarixClient(relayUrl).register("carol", "Carol", "2000-01-01")
        register("carol")
        waitForText("already taken")
        // Only carol exists on the relay, so the blank attempt created no user.
        assertEquals(setOf("carol"), relay.users().keys)
        assertEquals(null, compose.activity.viewModel.state.value.identity)
    }
}
