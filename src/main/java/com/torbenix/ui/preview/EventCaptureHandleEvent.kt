/*
 * Function object that passes each LightningEvent it receives, unchanged, to the view model's
 * handleEvent and does nothing else.
 */
package com.torbenix.ui.preview

import com.torbenix.capture.LightningEvent

class EventCaptureHandleEvent(
    private val viewModel: PreviewViewModel,
) : (LightningEvent) -> Unit {
    override fun invoke(event: LightningEvent) {
        viewModel.handleEvent(event)
    }
}
