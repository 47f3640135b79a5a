package com.evlarix.android.crypto

/** A TCAE1 receive-side check failed: the envelope is dropped, never delivered. */
class DropError(message: String) : Tcae1Error(message)
