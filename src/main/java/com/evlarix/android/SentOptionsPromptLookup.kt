/*
 * Looks up the sent-options prompt row for a message id in the current UI state, yielding null
 * when no row is stored.
 */
package com.evlarix.android

import androidx.compose.runtime.State

internal class SentOptionsPromptLookup(
    private val stateDelegate: State<UiState>
) : (String) -> SentOptionsPromptRow? {
    override fun invoke(msgId: String): SentOptionsPromptRow? {
        return stateDelegate.value.sentOptionsPrompts[msgId]
    }
}
