/*
 * Suspend callable that switches geotagging off in the settings store each time it is invoked.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class DisableGeotagAction(
    private val store: SettingsStore,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setGeotagEnabled(false)
    }
}
