/*
 * Tests what a launch of MainActivity does with state that an earlier run left behind. That state
 * is a stored identity the relay has since deleted, a crash trace, a groups file that cannot be
 * parsed, a stored identity holding the wrong private key, and a block made while the relay was
 * down. Each test sets up that state first, through a view model that is then cleared, direct
 * repository edits, a file in filesDir or a thread that dies, and only then calls start(). The
 * empty compose rule lets each test choose when the activity launches. stop() closes the scenario
 * if one was launched and shuts the relay down.
 */
package com.evlarix.android

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.evlarix.android.net.EvlarixClient
import com.evlarix.stubs.relay.RelayServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

/** What a start of MainActivity finds that a prior start left: an identity, a crash trace. */
@RunWith(RobolectricTestRunner::class)
// Robolectric's default width, not the phone's 411dp: wider than ~320dp, a Compose Dialog with a
// text field (the delete-account dialog) never gets idle under Robolectric (robolectric#8460).
@Config(qualifiers = "w320dp-h891dp")
class PriorStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null until start() runs, which is why stop() closes it with a safe call.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        relay.shutdown()
    }

    private fun start() {
        scenario = launchMainActivity()
    }

    /** Alice registered on a prior start; that start's view model is gone. */
    private fun aliceRegisteredBefore(): StoredIdentity {
        // Built straight on the application, with no activity, to stand for the earlier run;
        // waiting for "ws connected" means registration has finished and the identity is stored.
        val prior = EvlarixViewModel(app).apply { register("alice", "ALICE", "2000-01-01", relayUrl) }
        waitFor { prior.state.value.wsStatus.startsWith("ws connected") }
        // Clearing a throwaway ViewModelStore that holds the view model ends it the way a finished
        // activity would, so the launch that follows starts from storage alone.
        ViewModelStore().apply { put("prior", prior) }.clear()
        return prior.state.value.identities.single()
    }

    /**
     * Opens the same "evlarix" preferences the app writes, so the assertions see what the app
     * persisted.
     */
    private fun storedIdentities() =
        IdentityRepository(app.getSharedPreferences("evlarix", Context.MODE_PRIVATE)).loadOrMigrate().identities

    @Test
    fun identityTheRelayNoLongerKnowsShowsTheCardAndIsRemoved() {
        val alice = aliceRegisteredBefore()
        // The relay forgets her, as after a reset.
        assertTrue(EvlarixClient(relayUrl).deleteIdentity(alice.userid, alice.privateKey))
        // Launched only after the relay has deleted her, so this start is the first to find her
        // missing.
        start()
        compose.waitForText("Identity not found on server")
        compose.onNodeWithText("Remove this identity").performClick()
        compose.onNodeWithText("Remove").performClick()
        compose.waitForText("Userid")
        assertEquals(emptyList<StoredIdentity>(), storedIdentities())
    }

    @Test
    fun crashOnAPriorStartShowsTheBannerAndTraceUntilDismissed() {
        // join() waits until the thread has died from its uncaught exception, so the crash has
        // happened before the activity launches.
        Thread { error("boom on a prior start") }.apply { start(); join() }
        start()
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ALICE (alice) · ws connected")
        compose.onNodeWithText("View trace").performClick()
        compose.waitForText("IllegalStateException: boom on a prior start")
        compose.onNodeWithText("Close").performClick()
        compose.onNodeWithContentDescription("Dismiss").performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Previous run crashed")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun deleteSignedWithTheWrongKeyIsRefusedAndTheIdentityStays() {
        aliceRegisteredBefore()
        // Mallory is registered only to obtain a real key that the relay does not hold for alice.
        val wrongKey = EvlarixClient(relayUrl).register("mallory", "MALLORY", "2000-01-01").privateKey
        val repository = IdentityRepository(app.getSharedPreferences("evlarix", Context.MODE_PRIVATE))
        // Every stored identity keeps userid alice but gets mallory's key, so the delete request
        // is signed with the wrong key.
        repository.loadOrMigrate().let { repository.save(it.copy(identities = it.identities.map { i -> i.copy(privateKey = wrongKey) })) }
        start()
        compose.waitForText("ALICE (alice) · ws connected")
        compose.onNodeWithText("Identities").performClick()
        compose.onNodeWithText("Delete my account").performClick()
        compose.onNodeWithText("Delete account").performClick()
        compose.waitForText("The relay refused to delete alice; the identity stays.")
        // The relay still knows alice, and local storage still holds her identity.
        assertNotNull(relay.user("alice"))
        assertEquals(listOf("alice"), storedIdentities().map { it.userid })
    }

    @Test
    fun crashBeforeRegisteringShowsOnRegistrationAndDiagnosticsKeepsTheTraceUntilCleared() {
        Thread { error("boom before registering") }.apply { start(); join() }
        start()
        compose.waitForText("Previous run crashed")
        compose.registerThroughUi("alice", relayUrl)
        compose.waitForText("ALICE (alice) · ws connected")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Clear trace").performScrollTo()
        compose.onNodeWithText("IllegalStateException: boom before registering", substring = true).assertExists()
        compose.onNodeWithText("Clear trace").performClick()
        compose.waitForText("No crash trace kept.")
    }

    @Test
    fun aGroupsFileTheStartCannotReadIsKeptAsideWhenTheCircleIsSaved() {
        aliceRegisteredBefore()
        // The JSON breaks off inside a string, so no parser can read it.
        val truncated = "{\"version\":1,\"groups\":[{\"group_id\":\"g1\",\"name\":\"Fam"
        // The file name follows contact_groups_<userid>.json, so this start picks it up for alice.
        val groups = File(app.filesDir, "contact_groups_alice.json").apply { writeText(truncated) }
        start()
        compose.waitForText("ALICE (alice) · ws connected")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Safety circle:", substring = true).performScrollTo().performClick()
        compose.onNodeWithText("Save safety circle").performScrollTo().performClick()
        compose.waitForText("just you so far")
        assertTrue(groups.readText().contains("\"is_safety_circle\":true"))
        // The unreadable text is kept unchanged beside the rewritten file, under the same path
        // plus ".unreadable".
        assertEquals(truncated, File(groups.path + ".unreadable").readText())
    }

    @Test
    fun aBlockMadeWhileTheRelayIsDownIsKeptAndReachesTheRelayAtTheNextSignIn() {
        aliceRegisteredBefore()
        val bob = Phone("bob").registeredViewModel(relayUrl)
        // The relay links them directly, and the repository edit gives alice's stored identity bob
        // as a contact, so the launch shows his details entry.
        relay.connect("alice", "bob")
        val repository = IdentityRepository(app.getSharedPreferences("evlarix", Context.MODE_PRIVATE))
        repository.loadOrMigrate().let { repository.save(it.copy(identities = it.identities.map { i -> i.copy(contactUserids = setOf("bob")) })) }
        start()
        compose.waitForText("ALICE (alice) · ws connected")
        // The relay goes down after the connection is up, so the block below cannot reach it.
        relay.shutdown()
        compose.onNodeWithContentDescription("Details of bob").performClick()
        compose.onNodeWithText("Block").performScrollTo().performClick()
        compose.waitForText("Unblock")
        // The block still takes effect on the phone ("Unblock" shows) while the status reports
        // that the relay wasn't reached.
        compose.waitForText("the relay wasn't reached")
        relay.start()
        scenario?.close()
        // A fresh launch is the next sign-in, and the kept block has to reach the relay then.
        start()
        compose.waitUntil(30_000) { relay.blocks("alice") == setOf("bob") }
        bob.sendTextBlurt("alice", "after the block")
        // Waiting for Bob's status to mention alice means his send has finished; the empty queue
        // then shows the relay held nothing for her.
        waitFor { bob.state.value.status.contains("alice") }
        assertEquals(emptyList<Any>(), relay.queue("alice"))
    }
}
