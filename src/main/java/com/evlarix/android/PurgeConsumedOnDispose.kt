/*
 * Runs the view model's consumed-if-ephemeral purge when the owning DisposableEffect leaves
 * composition.
 */
package com.evlarix.android

import androidx.compose.runtime.DisposableEffectResult

internal class PurgeConsumedOnDispose(
    private val viewModel: EvlarixViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.purgeConsumedIfEphemeral()
    }
}
