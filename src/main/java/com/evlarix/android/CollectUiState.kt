package com.evlarix.android

import kotlinx.coroutines.flow.distinctUntilChanged

suspend fun collectUiState(activity: MainActivity) {
    // BtPttArming runs only when the connected flag or mode changes.
    StatePairFlow(activity.viewModel.state)
        .distinctUntilChanged()
        .collect(BtPttArming(activity))
}
