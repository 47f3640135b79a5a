package com.evlarix.android.crypto

/** X25519 public value: a copy of the 32 little-endian bytes with bit 255 cleared. */
class X25519PublicKey(raw32le: ByteArray) {
    val raw: ByteArray = raw32le.copyOf().also { require(it.size == Tcae1.X25519_KEY_BYTES) { "public key must be 32 bytes" } }.run {
        // Masking the last little-endian byte with 0x7F clears bit 255.
        this[31] = (this[31].toInt() and 0x7F).toByte()
        this
    }
}
