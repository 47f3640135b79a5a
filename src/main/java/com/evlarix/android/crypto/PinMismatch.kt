package com.evlarix.android.crypto

/** The pinned key does not match. */
class PinMismatch(message: String) : Tcae1Error(message)
