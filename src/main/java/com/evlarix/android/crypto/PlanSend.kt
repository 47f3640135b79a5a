package com.evlarix.android.crypto

/**
 * Decide whether a TCAE1 send to [toUserid] may go out now and fix its parameters.
 *
 * Throws [SelfNotCutOverError] when this identity is not cut over or its X25519 key
 * is not provisioned and uploaded, [KexPendingException] when the message was
 * handed to the key negotiation instead ([kexHeldMessage] non-null), and
 * [PeerNotCutOverError] when there is no pinned peer key. Otherwise the plan
 * encrypts to the pin, stamped [nowMs].
 */
fun planSend(
    selfCutOver: Boolean,
    selfHasLongTermKey: Boolean,
    kexHeldMessage: PendingMessage?,
    toUserid: String,
    nowMs: Long,
    pinnedRawB64: String?,
): SendPlan {
    if (!selfCutOver || !selfHasLongTermKey) {
        throw SelfNotCutOverError(
            "This device needs to finish updating before it can send - message not sent.",
        )
    }
    if (kexHeldMessage != null) {
        throw KexPendingException(toUserid, NegotiationStatus.Negotiating(toUserid).userMessage())
    }
    if (pinnedRawB64.isNullOrEmpty()) {
        throw PeerNotCutOverError(CutoverMessages.peerNotCutOver(toUserid))
    }
    return SendPlan(peerX25519PublicB64 = pinnedRawB64, sentAtMs = nowMs)
}
