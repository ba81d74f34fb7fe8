/*
 * Mirrors each emitted sound on/off flag into the view model's soundEnabled field, without any
 * rebuild.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class SoundEnabledCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.soundEnabled = value
    }
}
