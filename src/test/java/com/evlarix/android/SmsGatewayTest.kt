package com.evlarix.android

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evlarix.android.sms.KIND_SMS_SUBMIT
import com.evlarix.android.sms.deriveSmsV2OperationId
import com.evlarix.android.sms.senderKeyFingerprint
import com.evlarix.stubs.relay.RelayServer
import com.evlarix.stubs.smsgateway.SmsGatewayServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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
import java.time.Instant
import java.util.UUID

/** Bob uses the app with the Gateway app on his phone; Alice, his contact, asks him to send texts. */
@RunWith(RobolectricTestRunner::class)
class SmsGatewayTest {
    @get:Rule
    val compose = mainActivityRule()
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val gateway = SmsGatewayServer()
    private val gatewayPort = gateway.start()
    /**
     * A getter, so it always reads the view model of the current activity.
     */
    private val bob get() = compose.activity.viewModel

    @Before
    fun signIn() {
        // With this package present, the app sees the Gateway app as installed on Bob's phone.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(
            PackageInfo().apply {
                packageName = "com.evlarix.smsgateway"
                applicationInfo = ApplicationInfo().apply { packageName = "com.evlarix.smsgateway" }
            },
        )
        compose.registerThroughUi("bob", relayUrl)
        compose.waitForText("ws connected")
    }

    @After
    fun stop() {
        relay.shutdown()
        gateway.shutdown()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    private fun enableGatewayThroughUi(allowed: String) {
        compose.onNodeWithText("Settings").performClick()
        tap("Send texts for trusted contacts through the Gateway app")
        type("Gateway host", "127.0.0.1")
        type("Gateway port", gatewayPort.toString())
        type("Allowed senders (userids, comma-separated)", allowed)
        // Lets the toggle and text edits settle before the test goes on.
        compose.waitForIdle()
    }

    private fun aliceAsContact(): EvlarixViewModel {
        val alice = Phone("alice").registeredViewModel(relayUrl)
        alice.addContact("bob")
        waitFor { bob.state.value.incomingRequests.isNotEmpty() }
        bob.approveRequest(bob.state.value.incomingRequests.single().id)
        // Both sides must list each other before the encrypted send below.
        waitFor { "bob" in alice.state.value.contactUserids && "alice" in bob.state.value.contactUserids }
        return alice
    }

    /** Alice sends Bob a v2 `sms-submit` (PROTOCOL.md 9.2) through the app's encrypted send. */
    private fun sendSmsRequest(alice: EvlarixViewModel, destination: String, message: String) {
        // The sender fingerprint is derived from Alice's X25519 key, so the test waits until her
        // identity has one.
        waitFor { alice.state.value.identities.single().hasX25519() }
        val self = alice.state.value.identities.single()
        val fingerprint = senderKeyFingerprint(X25519ProvisioningMachine.derivedPublicRaw(self)!!)
        val controller = UUID.randomUUID().toString()
        // Taken from Bob's state, so the operation id below is built from the same binding Bob
        // holds.
        val binding = bob.state.value.smsGatewayRelayBindingId
        val now = System.currentTimeMillis()
        val payload = JSONObject()
            .put("kind", KIND_SMS_SUBMIT)
            .put("v", 2)
            .put("operationId", deriveSmsV2OperationId("alice", fingerprint, controller, "1", "bob", binding))
            .put("senderUserid", "alice")
            .put("senderKeyFingerprint", fingerprint)
            .put("controllerInstanceId", controller)
            .put("sequenceNumber", "1")
            .put("relayUserid", "bob")
            .put("relayBindingId", binding)
            .put("destination", destination)
            .put("message", message)
            .put("expiresAt", Instant.ofEpochMilli(now + 600_000).toString())
            .put("purpose", "transactional")
            .put("consentRef", "consent-0001")
            .put("consentExpiresAt", Instant.ofEpochMilli(now + 3_600_000).toString())
        // The first send to Bob is held for the key exchange and goes out by itself.
        runBlocking { runCatching { alice.sendEncryptedBlurt(self, alice.client, "bob", payload.toString().toByteArray(), KIND_SMS_SUBMIT) } }
    }

    @Test
    fun bobEnablesTheGatewayAllowsAliceAndTheTestShowsItReachable() {
        enableGatewayThroughUi("alice")
        tap("Test gateway")
        compose.waitForText("The Gateway app answered on 127.0.0.1:$gatewayPort")
        assertEquals(listOf("alice"), bob.state.value.smsGatewayAllowedSenders)
    }

    @Test
    fun alicesRequestReachesTheGatewayAndSheGetsTheResult() {
        val alice = aliceAsContact()
        enableGatewayThroughUi("alice")
        sendSmsRequest(alice, "+15551234567", "Meet at six")
        waitFor { gateway.jobs().isNotEmpty() }
        // single() also proves that the request produced exactly one job.
        val job = gateway.jobs().single()
        assertEquals("+15551234567" to "Meet at six", job.destination to job.message)
        waitFor { alice.state.value.status.startsWith("SMS through") }
        // The full status is the assertion message, so a failure shows how the send ended.
        assertTrue(alice.state.value.status, alice.state.value.status.endsWith(": sent"))
    }

    @Test
    fun aRequestFromASenderNotAllowedIsRefusedWithItsDiagnostic() {
        val alice = aliceAsContact()
        // Only carl is allowed, so alice's request must be refused.
        enableGatewayThroughUi("carl")
        sendSmsRequest(alice, "+15551234567", "Meet at six")
        compose.waitForText("Refused (1): sender_not_allowed_userid from alice")
        // A refused request never reaches the gateway.
        assertTrue(gateway.jobs().isEmpty())
    }

    @Test
    fun withTheGatewayStoppedTheTestShowsItUnreachable() {
        enableGatewayThroughUi("alice")
        // Shut down after it was enabled, so its port now has nothing listening.
        gateway.shutdown()
        tap("Test gateway")
        compose.waitForText("Nothing is listening on 127.0.0.1:$gatewayPort")
    }
}
