package com.evlarix.android.crypto

/**
 * Raised when one of our own identities is not a cutover identity.
 *
 * It is not a [Tcae1Error] but a plain RuntimeException.
 */
class SelfNotCutOverError(message: String) : RuntimeException(message)
