package com.evlarix.android

import com.evlarix.android.net.DirectoryEntry

/**
 * Callable reference to [EvlarixViewModel.toggleRecipientSelection]; invoked with the
 * [DirectoryEntry] being toggled.
 */
internal class RecipientToggleReference(
    private val viewModel: EvlarixViewModel,
) : (DirectoryEntry) -> Unit {
    /**
     * Forwards the entry unchanged to the view model, with no filtering here.
     */
    override fun invoke(entry: DirectoryEntry) {
        viewModel.toggleRecipientSelection(entry)
    }
}
