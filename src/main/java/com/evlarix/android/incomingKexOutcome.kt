package com.evlarix.android

import android.util.Log
import com.evlarix.android.crypto.KexDropReason
import com.evlarix.android.crypto.KexEnvelope
import com.evlarix.android.crypto.KexReceiveOutcome
import com.evlarix.android.net.IncomingBlurt

/** Hands an inbound KEX envelope to the negotiator and returns its outcome. */
internal suspend fun EvlarixViewModel.incomingKexOutcome(
    stored: StoredIdentity,
    envelope: KexEnvelope,
    blurt: IncomingBlurt,
): KexReceiveOutcome {
    // Without an X25519 keypair, try provisioning first; on failure keep the stored identity.
    val target =
        if (stored.hasX25519()) stored
        else runCatching { driveProvisioning(stored).identity }.getOrElse { stored }
    // Built from the possibly provisioned identity; without a negotiator the envelope is dropped
    // as PEER_RSA_UNAVAILABLE and never examined.
    val negotiator =
        kexNegotiatorFor(target)
            ?: return KexReceiveOutcome.Dropped(KexDropReason.PEER_RSA_UNAVAILABLE)
    return runCatching {
            negotiator.onInboundKex(
                envelope = envelope,
                transportMessageType = blurt.messageType,
                fromUserid = blurt.fromUserid,
                toUserid = blurt.toUserid,
                sentAtMs = blurt.sentAt,
            )
        }
        .getOrElse { e ->
            Log.d("EvlarixVM", "KEX handling error: ${e.message}")
            // Every exception from the negotiator, whatever its cause, is logged and reported as
            // MALFORMED_PAYLOAD instead of propagating.
            KexReceiveOutcome.Dropped(KexDropReason.MALFORMED_PAYLOAD)
        }
}
