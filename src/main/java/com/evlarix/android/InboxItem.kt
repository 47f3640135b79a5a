package com.evlarix.android

import java.io.File

/**
 * Stored per identity by InboxRepository. An item can be forwarded if it still has either the file
 * or the raw bytes, so either one alone is enough.
 */
data class InboxItem(
    val id: String,
    val fromUserid: String,
    val fromHandle: String,
    val receivedAt: Long,
    val file: File? = null,
    val location: LocationData? = null,
    val pingReceived: Boolean = false,
    val pingResponded: Boolean = false,
    val textBody: String? = null,
    val consumed: Boolean = false,
    /**
     * Raw payload as received. Kept so the message can be forwarded
     * exactly as it arrived.
     */
    val rawBody: ByteArray? = null,
    /**
     * `true` if the payload passed the sender check. `false` (default)
     * means it could not be verified.
     */
    val verifiedHV: Boolean = false,
    /** `true` if the item is an SOS audio message. */
    val isSosAudio: Boolean = false,
    /** SOS group the audio came from. Null on items that are not SOS audio. */
    val sosAudioGroupId: String? = null,
) {
    /** True if the item has a payload to forward (file or raw body). */
    val isForwardable: Boolean get() = file != null || rawBody != null
}
