/*
 * Runs alice and bob as two registered view models with no UI. The init block makes them contacts
 * afresh before each test, since JUnit builds a new instance per test. Bob's phone object is kept
 * so bobGoesOffline can clear his view model and bobComesBack can build a new one on the same
 * phone. The tests cover key negotiation on the first send, delivery after reconnect, a tampered
 * envelope, an unknown recipient and a full queue.
 */
package com.evlarix.android

import androidx.lifecycle.ViewModelStore
import com.evlarix.android.ack.SentReceiptStore
import com.evlarix.android.antispam.AntiSpamStore
import com.evlarix.stubs.relay.RelayServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two phones, Alice and Bob, who are contacts on the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagePipeTest {
    private val relay = RelayServer()
    private val relayUrl = relay.start()
    private val bobPhone = Phone("bob")
    private val alice = Phone("alice").registeredViewModel(relayUrl)
    /**
     * A var so bobComesBack can replace it with a new view model.
     */
    private var bob = bobPhone.registeredViewModel(relayUrl)

    init {
        alice.addContact("bob")
        waitFor { bob.state.value.incomingRequests.isNotEmpty() }
        bob.approveRequest(bob.state.value.incomingRequests.single().id)
        waitFor { "bob" in alice.state.value.contactUserids }
    }

    @After
    fun stopRelay() = relay.shutdown()

    private fun texts(vm: EvlarixViewModel) = vm.state.value.inbox.mapNotNull { it.textBody }

    private fun sendAndDeliver(text: String) {
        alice.sendTextBlurt("bob", text)
        waitFor { text in texts(bob) }
    }

    @Test
    fun firstSendNegotiatesKeysThenTheHeldTextArrivesDecrypted() {
        alice.sendTextBlurt("bob", "hello bob")
        waitFor { "hello bob" in texts(bob) }
        // The first text is held until keys are agreed and then sent, which the status reports as
        // 1 held message.
        waitFor { alice.state.value.status.contains("sent 1 held message") }
        sendAndDeliver("second, sent directly")
        assertEquals("alice", bob.state.value.inbox.last().fromUserid)
    }

    private fun bobGoesOffline() {
        // Clearing a ViewModelStore that holds bob's view model runs its onCleared, and the relay
        // must then see bob offline.
        ViewModelStore().apply { put("bob", bob) }.clear()
        waitFor { !relay.isOnline("bob") }
    }

    private fun bobComesBack() {
        bob = EvlarixViewModel(bobPhone)
    }

    @Test
    fun offlineRecipientGetsTheTextOnReconnectAndTheSenderAReceipt() {
        sendAndDeliver("while online")
        bobGoesOffline()
        alice.sendTextBlurt("bob", "while offline")
        waitFor { relay.queue("bob").isNotEmpty() }
        bobComesBack()
        waitFor { "while offline" in texts(bob) }
        // Both texts, the one before and the one after the outage, must end with delivered
        // receipts.
        waitFor { alice.state.value.sentReceipts.values.count { it.state == SentReceiptStore.State.DELIVERED } == 2 }
    }

    @Test
    fun tamperedEnvelopeIsDroppedAndCountedAgainstTheSender() {
        sendAndDeliver("first")
        bobGoesOffline()
        alice.sendTextBlurt("bob", "genuine")
        waitFor { relay.queue("bob").isNotEmpty() }
        val envelope = JSONObject(relay.queue("bob").single().envelopeJson)
        val ct = envelope.getString("ct")
        // The first character of the ct value is swapped between A and B, so the copy differs from
        // the genuine envelope in one character.
        envelope.put("ct", (if (ct[0] == 'A') "B" else "A") + ct.substring(1))
        // The altered copy is queued from alice as a text, next to the genuine one.
        relay.queueBlurt("alice", "bob", envelope, messageType = "text")
        bobComesBack()
        // A new AntiSpamStore is built on each poll, so the count is read from bob's store file as
        // it stands at that moment.
        val antiSpam = { AntiSpamStore(AntiSpamStore.defaultStoreFile(bobPhone, "bob")) }
        waitFor { antiSpam().failureCount("alice", System.currentTimeMillis() / 1000) == 1 }
        // Only the two genuine texts appear; the altered copy adds nothing to the inbox.
        assertEquals(listOf("first", "genuine"), texts(bob))
    }

    @Test
    fun sendToAnUnknownUseridGivesAClearStatus() {
        alice.sendTextBlurt("nobody", "anyone?")
        waitFor { alice.state.value.status == "There is no user called nobody." }
    }

    @Test
    fun aTextToAFullQueueWaitsInTheOutboxAndGoesOnceTheRecipientReadsItsQueue() {
        sendAndDeliver("keys first")
        bobGoesOffline()
        // Filling bob's queue to relay.maxQueuedPerSender makes the relay refuse the next send.
        repeat(relay.maxQueuedPerSender) { alice.sendTextBlurt("bob", "queued $it") }
        waitFor { relay.queue("bob").size == relay.maxQueuedPerSender }
        alice.sendTextBlurt("bob", "one too many")
        waitFor { alice.state.value.status == "Not delivered yet (queue_full); it will be retried." }
        bobComesBack()
        // The longer wait allows for the outbox retry after bob's queue is read.
        waitFor(120_000) { "one too many" in texts(bob) }
        // Delivered receipts cover the key-exchange text, the full queue and the retried text:
        // maxQueuedPerSender + 2.
        waitFor { alice.state.value.sentReceipts.values.count { it.state == SentReceiptStore.State.DELIVERED } == relay.maxQueuedPerSender + 2 }
    }
}
