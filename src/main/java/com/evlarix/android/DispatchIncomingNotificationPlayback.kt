package com.evlarix.android

import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Plays [audioFileToAutoPlay] on the speaker, then launches [after] beeps on the IO dispatcher
 * when [after] is positive. A playback error is shown in the UI state.
 */
internal fun EvlarixViewModel.dispatchIncomingNotificationPlayback(
    audioFileToAutoPlay: File,
    after: Int,
) {
    // Beeps follow only after playback completes; a playback error shows a message and plays no
    // beeps.
    player.playOnSpeaker(
            audioFileToAutoPlay,
            onComplete = {
                if (after > 0) {
                    // Beeps run in their own IO coroutine, so the completion callback returns
                    // without waiting for them.
                    viewModelScope.launch(Dispatchers.IO) {
                        dispatchIncomingNotificationBeeps(after)
                    }
                }
            },
            onError = { t ->
                _state.value =
                    _state.value.copy(errorMessage = "Playback failed: ${t.message}")
            },
        )
}
