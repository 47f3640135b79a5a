/*
 * Checks one Tcae1 round trip between fresh X25519 key sets. Each side pins the other's raw public
 * key, Alice seals a text envelope for Bob, and Bob opens it with his pin and replay stores. A
 * one-bit change to the ciphertext is dropped and the genuine envelope opens to the original
 * bytes. Opening the same envelope again is dropped too; bobReplay is the state kept between the
 * two opens.
 */
package com.evlarix.android.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.Base64

class Tcae1MessagingTest {
    /**
     * Built without the rule mechanism, so create() runs here and cleanUp deletes it.
     */
    private val dir = TemporaryFolder().apply { create() }

    private val alice = ensureX25519KeyMaterial(null, null)
    private val bob = ensureX25519KeyMaterial(null, null)
    private val alicePins = Tcae1PinStore(dir.newFile()).apply { pinFirstUse("bob", raw(bob.publicB64)) }
    private val bobPins = Tcae1PinStore(dir.newFile()).apply { pinFirstUse("alice", raw(alice.publicB64)) }
    private val bobReplay = Tcae1ReplayStore(dir.newFile())
    /**
     * One value shared by seal and open, along with the userids and the "text" message type.
     */
    private val sentAt = System.currentTimeMillis()

    @After
    fun cleanUp() = dir.delete()

    private fun raw(b64: String) = Base64.getDecoder().decode(b64)

    private fun seal(text: String) = Tcae1Messaging.buildSendEnvelope(
        alice.privateB64, "alice", "bob", bob.publicB64, "text", sentAt, text.toByteArray(), alicePins,
    )

    private fun b64(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    /**
     * Re-encodes the envelope's salt, mid and ciphertext as base64; ct lets a test pass altered
     * bytes in place of the envelope's own.
     */
    private fun open(envelope: Tcae1.Envelope, ct: ByteArray = envelope.ct) = Tcae1Messaging.decryptInbound(
        bob.privateB64, "bob", "alice", "bob", "text", sentAt,
        b64(envelope.salt), b64(envelope.mid), b64(ct), Tcae1.CRYPTO_FORMAT, bobPins, bobReplay, { null },
    )

    @Test
    fun sealedMessageOpensOnceAndOnlyUntampered() {
        val envelope = seal("hi bob")
        // XOR with 1 flips the lowest bit of the middle byte: for 40 bytes, byte 20.
        val tampered = envelope.ct.copyOf().also { it[it.size / 2] = (it[it.size / 2].toInt() xor 1).toByte() }
        // The altered open comes before the genuine one, and the later success shows the failed
        // attempt did not stop it.
        assertThrows(DropError::class.java) { open(envelope, tampered) }
        assertArrayEquals("hi bob".toByteArray(), open(envelope))
        assertThrows(DropError::class.java) { open(envelope) }
    }
}
