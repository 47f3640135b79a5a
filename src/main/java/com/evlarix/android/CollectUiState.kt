package com.evlarix.android

import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun collectUiState(activity: MainActivity) {
    // UiStateConsumer runs only when the connected flag or mode changes.
    StatePairFlow(activity.viewModel.state)
        .distinctUntilChanged()
        .collect(UiStateConsumer(activity))
}
