package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

// Writes the team's live-location sharing flag; when enabled, reads back the team's
// location recipients. Any failure becomes a failed Result.
internal fun EvlarixViewModel.setShareLiveLocationWithTeamResult(
    teamId: String,
    identity: RegisteredUser,
    enabled: Boolean,
): Result<Set<String>> = runCatching {
    client.setTeamLocationSharing(teamId, identity.userid, enabled)
    if (enabled) {
        // The flag is already written here, so a failed recipients read yields a failed Result
        // even though sharing changed.
        client.getTeamLocationRecipients(teamId, identity.userid).recipients.toSet()
    } else {
        emptySet()
    }
}
