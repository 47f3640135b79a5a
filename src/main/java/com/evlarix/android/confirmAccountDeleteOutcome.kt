package com.evlarix.android

import com.evlarix.android.blurt.AccountDeleteHandler
import com.evlarix.android.net.RegisteredUser

/**
 * Apply the user's [choice] on the pending delete [dialog] through the
 * account delete handler and return its outcome.
 */
internal suspend fun EvlarixViewModel.confirmAccountDeleteOutcome(
    dialog: AccountDeleteHandler.PendingDeleteDialog,
    choice: AccountDeleteHandler.Choice,
    identity: RegisteredUser,
): AccountDeleteHandler.Outcome {
    // The handler gets the client and the identity's userid directly, and its Outcome is returned
    // as is.
    return accountDeleteHandler.applyChoice(
        dialog,
        choice,
        client,
        identity.userid,
    )
}
