/*
 * Stores each emitted save-video flag in the view model and rebuilds the capture only while it is
 * not armed.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class SaveVideoCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.saveVideo = value
        if (!viewModel.armed) {
            viewModel.rebuildCapture()
        }
    }
}
