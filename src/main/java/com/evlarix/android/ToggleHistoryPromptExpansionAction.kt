package com.evlarix.android

private class ToggleHistoryPromptExpansionAction(
    private val viewModel: EvlarixViewModel,
    private val item: InboxItem
) : () -> Unit {
    override fun invoke() {
        // Expansion is addressed by this item's id alone, not the sender.
        val fn: () -> Unit = { viewModel.toggleHistoryPromptExpansion(item.id) }
        fn()
    }
}
