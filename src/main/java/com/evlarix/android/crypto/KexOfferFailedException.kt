package com.evlarix.android.crypto

/** KexOfferFailedException — a KEX offer to [peer] failed; [userMessage] is shown to the user. */
class KexOfferFailedException(val peer: String, val userMessage: String) : RuntimeException(userMessage)
