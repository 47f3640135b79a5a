package com.evlarix.android.crypto

/**
 * Why a handshake could not progress.
 */
enum class NegotiationFailureCause {
    OFFER_UNDELIVERABLE,
    PEER_NO_ANSWER,
    PEER_CANNOT_NEGOTIATE,
}
