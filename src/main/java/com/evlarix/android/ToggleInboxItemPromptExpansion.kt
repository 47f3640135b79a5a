package com.evlarix.android

private class ToggleInboxItemPromptExpansion(
    private val viewModel: EvlarixViewModel,
    private val item: InboxItem
) : () -> Unit {
    override fun invoke() {
        // Same call as ToggleHistoryPromptExpansionAction.
        viewModel.toggleHistoryPromptExpansion(item.id)
    }
}
