/*
 * No-argument callback that replays one fixed inbox item through the view model.
 */
package com.evlarix.android

internal class ReplayInboxItemAction(
    private val viewModel: EvlarixViewModel,
    private val item: InboxItem
) : () -> Unit {
    override fun invoke() {
        viewModel.replay(item)
    }
}
