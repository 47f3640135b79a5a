package com.evlarix.android

import com.evlarix.android.net.RegisteredUser
import com.evlarix.android.net.UserInfo

// Look up the target user on behalf of [identity].
internal fun EvlarixViewModel.lookupTargetUser(userid: String, identity: RegisteredUser): UserInfo? =
    client.lookup(userid, identity.userid)
