package com.evlarix.android.crypto

// ---- Wire format constants --------------------------------------------
const val KEX_FORMAT_TOKEN = "tcae1-kex"
const val KEX_MESSAGE_TYPE = "tcae1-kex"
private const val KEX_PAYLOAD_VERSION = 1
private const val KEX_SIG_VERSION = 1
/**
 * 2^53 is the largest integer a JSON number (IEEE double) holds exactly.
 */
private const val KEX_SENT_AT_MAX = 9007199254740992L // 2^53

internal val KEX_PAYLOAD_MAGIC = "TCAE1-KEX".toByteArray(Charsets.US_ASCII)
internal val KEX_SIG_MAGIC = "TCAE1-KEX-SIG".toByteArray(Charsets.US_ASCII)

/** Counts the drop reason and builds the matching error. */
internal fun kexDrop(reason: KexDropReason, message: String): KexDropError {
    // Every drop is counted before the error is built.
    KexCounters.count(reason)
    return KexDropError(reason, message)
}
