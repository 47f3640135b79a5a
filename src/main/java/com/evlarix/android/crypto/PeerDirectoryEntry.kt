/*
 * Holds one peer's directory data: an RSA public key in PEM form that may be null, and a flag for
 * newer software.
 */
package com.evlarix.android.crypto

data class PeerDirectoryEntry(val rsaPublicPem: String?, val peerHasNewSoftware: Boolean)
