package com.evlarix.android

import com.evlarix.android.net.RegisteredUser

import kotlinx.coroutines.delay

// --- WebSocket ---

/** Reconnect after a delay but only if still logged in as the same user. */
internal suspend fun EvlarixViewModel.scheduleReconnectDelayed(delayMs: Long, user: RegisteredUser) {
    delay(delayMs)
    // Checked after the delay, so a logout or user switch during the wait cancels the reconnect.
    if (_state.value.identity?.userid == user.userid) connectWs(user)
}
