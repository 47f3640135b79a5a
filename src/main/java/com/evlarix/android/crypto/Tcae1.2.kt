package com.evlarix.android.crypto

/**
 * Name of the TCAE1 crypto format, as carried in an envelope's cryptoFormat.
 */
const val CRYPTO_FORMAT_TCAE1 = "tcae1"
