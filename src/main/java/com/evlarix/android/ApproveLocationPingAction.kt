/*
 * Captures an inbox item so a no-argument callback approves its sender's location ping.
 */
package com.evlarix.android

private class ApproveLocationPingAction(
    private val viewModel: EvlarixViewModel,
    private val item: InboxItem
) : () -> Unit {
    override fun invoke() {
        viewModel.approveLocationPing(item.fromUserid, item.id)
    }
}
