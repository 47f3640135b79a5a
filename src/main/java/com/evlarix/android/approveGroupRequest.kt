package com.evlarix.android

import android.util.Log
import com.evlarix.android.blurt.GroupDescriptorMember
import com.evlarix.android.net.IntroducedViaGroup
import com.evlarix.android.net.RegisteredUser

/**
 * Cascade an outgoing connection request, introduced via [intro], to
 * every unknown group member. Failures are logged and skipped; the
 * requests are refreshed afterwards.
 */
internal suspend fun EvlarixViewModel.approveGroupRequest(
    identity: RegisteredUser,
    intro: IntroducedViaGroup,
    unknownMembers: List<GroupDescriptorMember>,
) {
    // An empty member list sends no requests but still refreshes.
    for (m in unknownMembers) {
        // Each member is tried on its own, so one failure doesn't skip the rest.
        runCatching {
            client.requestConnection(
                identity.userid,
                m.userid,
                intro,
            )
        }.onFailure { e ->
            Log.w(
                "EvlarixVM",
                "cascade connect to ${m.userid} failed: ${e.message}",
            )
        }
    }
    // Runs once after the loop, even if every request failed.
    refreshRequests()
}
