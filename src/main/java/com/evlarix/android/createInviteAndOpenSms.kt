package com.evlarix.android

import com.evlarix.android.net.Invite
import com.evlarix.android.net.RegisteredUser

/** Create an invite from this identity, labelled with [label] unless it is blank. */
internal suspend fun EvlarixViewModel.createInviteAndOpenSms(
    identity: RegisteredUser,
    label: String,
): Invite {
    // Blank or whitespace-only labels are sent as null, not as empty text.
    return client.createInvite(
        identity.userid,
        label.ifBlank { null },
    )
}
