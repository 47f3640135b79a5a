/*
 * Results of handling a received KEX frame: peer pinned, pin mismatch detected, or dropped with a
 * reason.
 */
package com.evlarix.android.crypto

/** KEX frame receive outcomes. */
sealed class KexReceiveOutcome {
    data class Pinned(val peer: String) : KexReceiveOutcome()
    data class PinMismatchDetected(val peer: String) : KexReceiveOutcome()
    data class Dropped(val reason: KexDropReason) : KexReceiveOutcome()
}
