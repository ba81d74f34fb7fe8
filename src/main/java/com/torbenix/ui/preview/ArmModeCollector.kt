/*
 * Stores each ArmMode that a collected flow emits in the view model, and does not rebuild the
 * capture afterwards.
 */
package com.torbenix.ui.preview

import com.torbenix.detect.ArmMode
import kotlinx.coroutines.flow.FlowCollector

class ArmModeCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<ArmMode> {
    override suspend fun emit(value: ArmMode) {
        viewModel.armMode = value
    }
}
