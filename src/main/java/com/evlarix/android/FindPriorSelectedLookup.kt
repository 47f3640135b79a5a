/*
 * Two-string callback that searches the inbox for a prior selection tied to one item, reading the
 * state at call time rather than at construction.
 */
package com.evlarix.android

import androidx.compose.runtime.State

internal class FindPriorSelectedLookup(
    private val item: InboxItem,
    private val stateDelegate: State<UiState>
) : (String, String) -> String? {
    override fun invoke(msgId: String, selected: String): String? {
        return findPriorSelectedInInbox(stateDelegate.value.inbox, item, msgId, selected)
    }
}
