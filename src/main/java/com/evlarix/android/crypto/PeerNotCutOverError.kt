/*
 * Unchecked exception carrying only a message, so callers need not declare or catch it.
 */
package com.evlarix.android.crypto

class PeerNotCutOverError(message: String) : RuntimeException(message)
