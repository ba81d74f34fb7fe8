/*
 * Saves each emitted post-frame count in the view model, then rebuilds the capture if the view
 * model is not armed.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class PostFramesCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.postFrames = value
        // A capture that is already armed keeps its old count and is not rebuilt here.
        if (!viewModel.armed) {
            viewModel.rebuildCapture()
        }
    }
}
