package com.evlarix.android.crypto

/**
 * KexPendingException — a send to [peer] is waiting on a KEX exchange;
 * [pendingMessage] describes the pending state.
 */
class KexPendingException(val peer: String, val pendingMessage: String) : RuntimeException(pendingMessage)
