package com.evlarix.android

import com.evlarix.android.crypto.Tcae1
import com.evlarix.android.net.X25519KeyUploadResult
import java.time.Instant
import java.util.Base64

/**
 * The client-side X25519 provisioning state machine. It makes the device converge on a
 * server-bound TCAE-1 key on its own:
 *
 *   generate key -> upload -> confirm against the server (bcc)
 *   S0 -> S1 -> S2 -> S3 -> S4   (or S5 on a binding mismatch)
 *
 * Each method is a small transition over injected transports. [drive] resumes from whichever state
 * the persisted record is in and runs as far forward as the network allows, so a run that lands
 * mid-flow simply continues.
 *
 * Confirming the server-bound key is a binding-consistency check, bcc ([checkBindingConsistency]).
 */
internal class X25519ProvisioningMachine(
    private val store: X25519ProvisioningStore,
    private val upload: (userId: String, x25519PublicB64: String, signedAtMs: Long) -> X25519KeyUploadResult,
    private val fetchBoundKey: (userId: String) -> String?,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Runs the provisioning flow as far as possible and returns the (possibly updated) identity and
     * the resulting state. Order: ensure the local keypair (S1), upload (S2), bind-verify (S3). A
     * transient failure stops the sweep at its current state; the next run retries from there.
     * [persist] is called whenever the identity itself must change (a keypair was generated or the
     * upload time was recorded).
     */
    fun drive(identity: StoredIdentity, persist: (StoredIdentity) -> Unit): X25519ProvisioningOutcome {
        var current = identity
        var record = store.get()
        val t0 = nowMs()

        // S4, verified within the last day -> nothing to do.
        if (record.state == X25519State.S4_BOUND_VERIFIED && record.verifiedAtMs != null &&
            t0 - record.verifiedAtMs!! < 86_400_000L && current.hasX25519()
        ) {
            return X25519ProvisioningOutcome(current, X25519State.S4_BOUND_VERIFIED)
        }

        // Re-anchor to S1 when the local key is missing or nothing has been provisioned yet.
        if (!current.hasX25519()) {
            val (ensured) = ensureX25519Keypair(current)
            if (ensured !== current) {
                current = ensured
                persist(current)
            }
            record = record.copy(state = X25519State.S1_KEY_LOCAL, lastError = null)
            store.set(record)
        } else if (record.state == X25519State.S0_UNPROVISIONED) {
            record = record.copy(state = X25519State.S1_KEY_LOCAL)
            store.set(record)
        }

        val localPubB64 = derivedPublicB64(current)
            ?: return X25519ProvisioningOutcome(current, X25519State.S0_UNPROVISIONED, "local_private_key_unreadable")

        // S2: (re)upload until the server holds it. "Already set" counts as success, so re-uploading
        // after an ambiguous outcome converges.
        if (record.state == X25519State.S1_KEY_LOCAL || record.state == X25519State.S2_UPLOAD_PENDING) {
            record = record.copy(state = X25519State.S2_UPLOAD_PENDING, uploadAttemptedAtMs = t0)
            store.set(record)
            val result = try {
                upload(current.userid, localPubB64, t0)
            } catch (e: Exception) {
                record = record.copy(lastError = "upload_transport_failure")
                store.set(record)
                return X25519ProvisioningOutcome(current, X25519State.S2_UPLOAD_PENDING, e.message ?: "upload_transport_failure")
            }
            when (result) {
                X25519KeyUploadResult.Ok, X25519KeyUploadResult.AlreadySet -> {
                    record = record.copy(state = X25519State.S3_BOUND_UNVERIFIED, uploadedAtMs = t0, lastError = null)
                    store.set(record)
                    if (!current.hasX25519Uploaded()) {
                        current = current.copy(x25519UploadedAt = Instant.ofEpochMilli(t0).toString())
                        persist(current)
                    }
                }
                is X25519KeyUploadResult.Rejected -> {
                    record = record.copy(lastError = "upload_rejected_${result.code}")
                    store.set(record)
                    return X25519ProvisioningOutcome(
                        current,
                        X25519State.S2_UPLOAD_PENDING,
                        "the server rejected the X25519 key upload (${result.code})",
                    )
                }
            }
        }

        // S3 / S4: confirm the server-bound key is this device's local key.
        return checkBindingConsistency(current, localPubB64)
    }

    /** Confirms the (single) key bound server-side against the device's locally-derived key. */
    fun checkBindingConsistency(identity: StoredIdentity, derivedPublicB64: String): X25519ProvisioningOutcome {
        val now = nowMs()
        val boundSpki = try {
            fetchBoundKey(identity.userid)
        } catch (e: Exception) {
            store.set(store.get().copy(lastError = "bcc_transport_failure"))
            // The state stays as it is; confirmation retries later.
            return X25519ProvisioningOutcome(identity, store.get().state, e.message ?: "bcc_transport_failure")
        }
        return when {
            boundSpki.isNullOrEmpty() -> {
                // Nothing bound: drop back to S1 and let upload retry.
                store.set(store.get().copy(state = X25519State.S1_KEY_LOCAL, lastError = "nothing_bound"))
                X25519ProvisioningOutcome(identity, X25519State.S1_KEY_LOCAL, "nothing_bound")
            }
            boundSpki == derivedPublicB64 -> {
                store.set(store.get().copy(state = X25519State.S4_BOUND_VERIFIED, verifiedAtMs = now, lastError = null))
                X25519ProvisioningOutcome(identity, X25519State.S4_BOUND_VERIFIED)
            }
            else -> {
                store.set(store.get().copy(state = X25519State.S5_BINDING_MISMATCH, lastError = "binding_mismatch"))
                X25519ProvisioningOutcome(identity, X25519State.S5_BINDING_MISMATCH, "the key bound on the server is not this device's key")
            }
        }
    }

    companion object {
        /** This device's X25519 public key as base64 of the raw bytes, or null if the private key is absent or unreadable. */
        fun derivedPublicB64(identity: StoredIdentity): String? {
            val b64 = identity.x25519Private
            if (b64.isNullOrEmpty()) return null
            return try {
                val priv = Tcae1.loadPrivateKey(Base64.getDecoder().decode(b64))
                Base64.getEncoder().encodeToString(Tcae1.publicRawFromPrivate(priv))
            } catch (_: Throwable) {
                null
            }
        }

        /** This device's X25519 public raw bytes, derived locally. */
        fun derivedPublicRaw(identity: StoredIdentity): ByteArray? {
            val b64 = identity.x25519Private
            if (b64.isNullOrEmpty()) return null
            return try {
                val priv = Tcae1.loadPrivateKey(Base64.getDecoder().decode(b64))
                Tcae1.publicRawFromPrivate(priv)
            } catch (_: Throwable) {
                null
            }
        }
    }
}
