package com.evlarix.android

import com.evlarix.android.crypto.ensureX25519KeyMaterial
import com.evlarix.android.net.EvlarixClient
import com.evlarix.android.net.X25519KeyUploadResult
import java.time.Instant

/**
 * Ensure this [identity] has a usable X25519 keypair.  If the key material
 * returned by [ensureX25519KeyMaterial] matches [StoredIdentity.x25519Private]
 * and [StoredIdentity.x25519Public], returns the same identity unchanged.
 * Otherwise returns a copy carrying the new keys.  Pure (does NOT persist).
 *
 * Returns `Pair<updatedIdentity, publicB64>` so callers can immediately
 * pass the public key to [com.evlarix.android.net.EvlarixClient.submitX25519Key]
 * without re-reading prefs.
 */
fun ensureX25519Keypair(identity: StoredIdentity): Pair<StoredIdentity, String> {
    val km = ensureX25519KeyMaterial(identity.x25519Private, identity.x25519Public)
    // Returning the same instance when both halves match lets callers detect a change with a
    // reference check.
    return if (km.privateB64 == identity.x25519Private && km.publicB64 == identity.x25519Public) {
        identity to km.publicB64
    } else {
        identity.copy(x25519Private = km.privateB64, x25519Public = km.publicB64) to km.publicB64
    }
}

/**
 * SUPERSEDED by the S0..S5 machine (`X25519ProvisioningMachine`,
 * doc/tcae1-key-negotiation.md §6).  This version treats a 409 as SUCCESS,
 * which means 'SOME key is bound to this userid', not 'THIS device's key is
 * bound' — the binding-consistency check is what decides.  It also persists
 * no uploadAttemptedAt checkpoint, so a lost response is indistinguishable
 * from never having tried.  Kept only so an out-of-tree caller still
 * compiles; nothing in the app calls it.
 */
@Deprecated(
    message =
        "SUPERSEDED by the S0..S5 machine (X25519ProvisioningMachine, " +
        "doc/tcae1-key-negotiation.md §6).  This version treats a 409 as " +
        "SUCCESS, which means 'SOME key is bound to this userid', not 'THIS " +
        "device's key is bound' — the binding-consistency check is what " +
        "decides.  It also persists no uploadAttemptedAt checkpoint, so a " +
        "lost response is indistinguishable from never having tried.  Kept " +
        "only so an out-of-tree caller still compiles; nothing in the app " +
        "calls it.",
    replaceWith = ReplaceWith(
        "X25519ProvisioningMachine(...).drive(identity, persist)",
    ),
)
/**
 * The default persist does nothing, so a caller that omits it keeps no keys or marker.
 */
fun ensureCutover(
    identity: StoredIdentity,
    client: EvlarixClient,
    nowMs: Long = System.currentTimeMillis(),
    persist: (StoredIdentity) -> Unit = { _: StoredIdentity -> },
): Pair<StoredIdentity, Boolean> {
    // Fast path: identity already bears an uploaded marker.  No work.
    if (identity.hasX25519() && identity.hasX25519Uploaded()) {
        // The fast path needs both a key and an upload marker, and it makes no network call.
        return identity to true
    }
    val (withKey, publicB64) = ensureX25519Keypair(identity)
    // Reference inequality means new keys were made; they are saved before the upload so a failed
    // upload does not lose them.
    if (withKey !== identity) persist(withKey)

    return when (val result = client.submitX25519Key(
        userid = withKey.userid,
        x25519PublicB64 = publicB64,
        privateKeyPem = withKey.privateKey,
        timestampMs = nowMs,
    )) {
        X25519KeyUploadResult.Ok,
        X25519KeyUploadResult.AlreadySet -> {
            // Instant.toString renders the upload time as ISO-8601 in UTC, taken from nowMs rather
            // than the clock.
            val marked = withKey.copy(
                x25519UploadedAt = Instant.ofEpochMilli(nowMs).toString(),
            )
            // The marker is saved only after a successful result. A Rejected result returns
            // without it, so the next call retries the upload.
            persist(marked)
            marked to true
        }
        is X25519KeyUploadResult.Rejected -> withKey to false
    }
}
