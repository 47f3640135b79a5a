package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

/**
 * Fetches the user ids sharing live location in [teamId] and, if the
 * current user is sharing their own location with [teamId], the chosen
 * recipients; otherwise the current recipients are kept. A fetch failure
 * is returned in the `Result`.
 */
private suspend fun refreshTeamLocationSharers(
    model: EvlarixViewModel,
    teamId: String,
    identity: RegisteredUser
): Result<Pair<Set<String>, Set<String>>> {
    return runCatching {
        // Duplicate user ids collapse into one set entry.
        val sharers = model.client.getTeamLocationSharers(teamId, identity.userid).sharers.map { it.userid }.toSet()
        // Recipients are fetched only while sharing is on for this team; otherwise the stored
        // recipients are returned as they are.
        val recipients = if (model._state.value.shareLiveLocationWithTeam && model._state.value.teamLocationTeamId == teamId) {
            model.client.getTeamLocationRecipients(teamId, identity.userid).recipients.toSet()
        } else {
            model._state.value.teamLocationRecipients
        }
        sharers to recipients
    }
}
