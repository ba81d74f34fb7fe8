/*
 * Mirrors each emitted haptic on/off flag into the view model's hapticEnabled field, without any
 * rebuild.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class HapticEnabledCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.hapticEnabled = value
    }
}
