/*
 * Function object that passes each LightningEvent, unchanged, to the view model's handleEvent,
 * just as EventCaptureHandleEvent does.
 */
package com.torbenix.ui.preview

import com.torbenix.capture.LightningEvent

class RebuildCaptureHandleEvent(
    private val viewModel: PreviewViewModel,
) : (LightningEvent) -> Unit {
    override fun invoke(event: LightningEvent) {
        viewModel.handleEvent(event)
    }
}
