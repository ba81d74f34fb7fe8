/*
 * Copies each emitted video frame rate into the view model's videoFps field, with no capture
 * rebuild.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class VideoFpsCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.videoFps = value
    }
}
