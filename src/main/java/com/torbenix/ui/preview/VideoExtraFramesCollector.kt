/*
 * Stores each emitted extra video frame count in the view model and rebuilds the capture only
 * while it is not armed.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class VideoExtraFramesCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.videoExtraFrames = value
        if (!viewModel.armed) {
            viewModel.rebuildCapture()
        }
    }
}
