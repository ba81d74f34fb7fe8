/*
 * Stores each emitted EventResolution in the view model and rebuilds the capture only when the
 * view model is not armed.
 */
package com.torbenix.ui.preview

import com.torbenix.settings.EventResolution
import kotlinx.coroutines.flow.FlowCollector

class EventResolutionCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<EventResolution> {
    override suspend fun emit(value: EventResolution) {
        viewModel.eventRes = value
        // While armed, the running capture is left untouched and the new resolution simply stays
        // stored in the view model.
        if (!viewModel.armed) {
            viewModel.rebuildCapture()
        }
    }
}
