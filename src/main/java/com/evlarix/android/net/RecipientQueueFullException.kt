package com.evlarix.android.net

/** Recipient has too many unread queued messages from this sender. */
class RecipientQueueFullException(val userid: String, val queued: Int) :
    Exception("recipient '$userid' has $queued queued unread messages from this sender")
