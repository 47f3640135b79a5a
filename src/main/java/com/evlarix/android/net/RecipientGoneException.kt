package com.evlarix.android.net

/** The recipient account no longer exists on the server. */
class RecipientGoneException(val userid: String) :
    Exception("recipient '$userid' no longer exists on the server")
