/*
 * Stores this item's id in the shared forwarding-id state, and the write recomposes any
 * composables that read it.
 */
package com.evlarix.android

import androidx.compose.runtime.MutableState

internal class SetForwardingItemIdAction(
    private val item: InboxItem,
    private val forwardingItemIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        forwardingItemIdState.value = item.id
    }
}
