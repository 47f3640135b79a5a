/*
 * Reduces each UI state to a pair of its connected flag and the mode for its active channel.
 */
package com.evlarix.android

import com.evlarix.android.audio.BtPttController
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns the StateFlow into a Flow<Pair<Boolean, Mode?>>.
 */
class StatePairFlow(private val upstream: Flow<UiState>) :
    Flow<Pair<Boolean, BtPttController.Mode?>> {
    /**
     * Each collect starts its own upstream collection; nothing is cached.
     */
    override suspend fun collect(collector: FlowCollector<Pair<Boolean, BtPttController.Mode?>>) {
        upstream.collect(object : FlowCollector<UiState> {
            override suspend fun emit(value: UiState) {
                // Equal consecutive pairs still pass through.
                collector.emit(value.connected to BtPttController.modeFor(value.activeChannel))
            }
        })
    }
}
