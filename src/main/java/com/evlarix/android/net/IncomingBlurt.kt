package com.evlarix.android.net

import com.evlarix.android.crypto.Envelope

/** One inbox message. */
data class IncomingBlurt(
    val id: String,
    val fromUserid: String,
    val toUserid: String,
    val envelope: Envelope,
    val sentAt: Long,
    /**
     * Feature flags the *sender* advertised. Empty when none are known.
     */
    val senderFeatures: Set<String> = emptySet(),
    /**
     * Message type hint set by the sender; empty string when absent.
     */
    val messageType: String = "",
    /**
     * TCAE-1 stamp fields; null when absent.
     */
    val tcae1Salt: String? = null,
    val tcae1Mid: String? = null,
    val tcae1Ct: String? = null,
    /**
     * Optional key-exchange attachment; null when the message carries none.
     */
    val kexEk: String? = null,
    val kexSig: String? = null,
    val kexV: Int = 0,
)
