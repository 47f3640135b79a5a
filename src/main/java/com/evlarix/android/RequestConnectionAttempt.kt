/*
 * Asks the client to request a connection from the identity's userid to the target's userid,
 * returning its raw JSON reply.
 */
package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.UserInfo

import org.json.JSONObject

/**
 * Only the two userids are sent.
 */
internal fun EvlarixViewModel.requestConnectionAttempt(
    identity: RegisteredUser,
    target: UserInfo,
): JSONObject = client.requestConnection(identity.userid, target.userid)
