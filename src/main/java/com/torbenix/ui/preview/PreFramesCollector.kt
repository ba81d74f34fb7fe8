/*
 * Saves each emitted pre-frame count in the view model, then rebuilds the capture if the view
 * model is not armed.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class PreFramesCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.preFrames = value
        if (!viewModel.armed) {
            viewModel.rebuildCapture()
        }
    }
}
