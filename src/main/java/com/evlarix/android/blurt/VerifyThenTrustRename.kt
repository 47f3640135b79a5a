package com.evlarix.android.blurt

import com.evlarix.android.net.EvlarixClient

/** Trusts a contact's announced new userid only once the relay knows that userid. */
object VerifyThenTrustRename {
    sealed class VerifyOutcome {
        data object Confirmed : VerifyOutcome()

        /** The relay doesn't know the userid (yet), or couldn't be asked. */
        data object Pending : VerifyOutcome()
    }

    fun verify(client: EvlarixClient, userid: String, requesterUserid: String): VerifyOutcome =
        if (runCatching { client.lookup(userid, requesterUserid) }.getOrNull() != null) {
            VerifyOutcome.Confirmed
        } else {
            VerifyOutcome.Pending
        }
}
