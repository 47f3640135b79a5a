package com.evlarix.android.crypto

/** Persisted TCAE1 state (pins, replay records) could not be read; [cause] has the detail. */
class Tcae1StateException(message: String, cause: Throwable) : IllegalStateException(message, cause)
