/*
 * Mirrors each emitted geotag on/off flag into the view model's geotagEnabled field, without any
 * rebuild.
 */
package com.torbenix.ui.preview

import kotlinx.coroutines.flow.FlowCollector

class GeotagEnabledCollector(
    private val viewModel: PreviewViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel.geotagEnabled = value
    }
}
