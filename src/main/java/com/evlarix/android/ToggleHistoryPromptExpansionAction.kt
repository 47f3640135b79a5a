/*
 * Callback that asks the view model to toggle history prompt expansion for one item.
 */
package com.evlarix.android

private class ToggleHistoryPromptExpansionAction(
    private val viewModel: EvlarixViewModel,
    private val item: InboxItem
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleHistoryPromptExpansion(item.id)
    }
}
