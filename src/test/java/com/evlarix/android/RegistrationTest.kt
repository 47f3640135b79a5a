package com.evlarix.android

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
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

    private fun register(userid: String) {
        compose.onNodeWithText("Userid").performTextReplacement(userid)
        compose.onNodeWithText("Handle").performTextReplacement(userid.uppercase())
        compose.onNodeWithText("Server URL").performTextReplacement(relayUrl)
        compose.onNode(hasText("Register") and hasClickAction()).performClick()
    }

    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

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
        EvlarixClient(relayUrl).register("carol", "Carol", "2000-01-01")
        register("carol")
        waitForText("already taken")
        assertEquals(setOf("carol"), relay.users().keys)
        assertEquals(null, compose.activity.viewModel.state.value.identity)
    }
}
