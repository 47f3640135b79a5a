package com.evlarix.android

import com.evlarix.android.blurt.ChannelStore
import com.evlarix.android.blurt.StoredChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the channel key to [userid] on the IO dispatcher, marks the member keyed on success
 * and reports the outcome in the UI state.
 */
internal suspend fun EvlarixViewModel.sendChannelKeyAfterJoin(
    channelId: String,
    channel: StoredChannel,
    keyB64: String,
    stored: StoredIdentity,
    userid: String,
    store: ChannelStore,
) {
    // runCatching also catches coroutine cancellation, so a cancelled send is reported as a
    // failure.
    runCatching {
        withContext(Dispatchers.IO) {
            sendChannelKeyBlurt(channelId, channel, keyB64, stored, userid)
        }
    }
        .onSuccess {
            // The member is marked keyed only after a successful send; a failed send leaves it
            // unmarked.
            store.markKeyed(channelId, userid)
            // Success is also reported through errorMessage.
            _state.value = _state.value.copy(errorMessage = "Sent channel key to $userid")
        }
        .onFailure {
            _state.value =
                _state.value.copy(
                    errorMessage =
                        sendStatusFor(it) { "Channel-key send to $userid failed: ${it.message}" },
                )
        }
}
