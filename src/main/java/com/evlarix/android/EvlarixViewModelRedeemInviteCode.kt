/*
 * Redeems an invite code on the server under the identity's user id.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

internal suspend fun EvlarixViewModel.redeemInviteFor(
    code: String,
    identity: RegisteredUser,
): Pair<String, String?> =
    client.redeemInvite(code, identity.userid)
