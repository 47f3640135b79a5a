/*
 * Click callback that acts only when the item has a location: it marks the sender traced, seeds
 * the trace location from the inbox, and then opens the in-app map.
 */
package com.evlarix.android

internal class MarkTracedAndOpenMapAction(
    private val item: InboxItem,
    private val viewModel: EvlarixViewModel,
    private val onOpenInAppMap: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        if (item.location != null) {
            viewModel.markUserAsTraced(item.fromUserid)
            viewModel.seedTraceLocationFromInbox(item.fromUserid)
            onOpenInAppMap(item.fromUserid)
        }
    }
}
