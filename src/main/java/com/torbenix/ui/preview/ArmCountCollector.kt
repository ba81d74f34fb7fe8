/*
 * Copies each arm count that a collected flow emits into the view model's armCount field.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class ArmCountCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel.armCount = value
    }
}
