/*
 * Writes each emitted CaptureFormat straight into the view model; unlike the frame-count
 * collectors, it never triggers a capture rebuild.
 */
package com.torbenix.ui.preview

import com.torbenix.domain.CaptureFormat
import kotlinx.coroutines.flow.FlowCollector

class CaptureFormatCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<CaptureFormat> {
    override suspend fun emit(value: CaptureFormat) {
        viewModel.captureFormat = value
    }
}
