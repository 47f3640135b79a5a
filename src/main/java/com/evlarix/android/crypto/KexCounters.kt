/*
 * Keeps process-wide tallies of KEX offer outcomes. Every drop built by kexDrop calls count with
 * its reason before the error is thrown, and several reasons share one bucket. count is
 * synchronized so concurrent increments are not lost, while plain reads rely on @Volatile
 * visibility.
 */
package com.evlarix.android.crypto

/**
 * The KEX negotiation counter taxonomy: a full, independent block of
 * process-global tallies for offers and their drop reasons.
 */
object KexCounters {
    /**
     * count never changes offersSent, offersReceived or ok; only direct writes or reset do.
     */
    @Volatile var offersSent: Long = 0
    @Volatile var offersReceived: Long = 0

    @Volatile var ok: Long = 0
    @Volatile var oaepFail: Long = 0
    @Volatile var sigFail: Long = 0
    @Volatile var malformed: Long = 0
    @Volatile var replay: Long = 0
    @Volatile var stale: Long = 0
    @Volatile var identityMismatch: Long = 0
    @Volatile var peerRsaUnavailable: Long = 0
    @Volatile var typeFormatMismatch: Long = 0

    /** Reset every counter. */
    fun reset() {
        offersSent = 0
        offersReceived = 0
        ok = 0
        oaepFail = 0
        sigFail = 0
        malformed = 0
        replay = 0
        stale = 0
        identityMismatch = 0
        peerRsaUnavailable = 0
        typeFormatMismatch = 0
    }

    /** Record one rejected/absorbed offer under its bucket. */
    @Synchronized
    fun count(reason: KexDropReason) {
        when (reason) {
            KexDropReason.TYPE_FORMAT_MISMATCH -> typeFormatMismatch += 1
            // Both reasons add to identityMismatch, whether the cleartext recipient is another
            // userid or the decrypted inner from disagrees.
            KexDropReason.NOT_ADDRESSED_TO_SELF, KexDropReason.IDENTITY_MISMATCH ->
                identityMismatch += 1
            // A 255-byte ek and an envelope version other than 1 both add to malformed.
            KexDropReason.BAD_LENGTH, KexDropReason.MALFORMED_PAYLOAD -> malformed += 1
            KexDropReason.STALE -> stale += 1
            KexDropReason.PEER_RSA_UNAVAILABLE -> peerRsaUnavailable += 1
            KexDropReason.SIGNATURE_FAILURE -> sigFail += 1
            KexDropReason.OAEP_FAILURE -> oaepFail += 1
            KexDropReason.REPLAY -> replay += 1
        }
    }
}
