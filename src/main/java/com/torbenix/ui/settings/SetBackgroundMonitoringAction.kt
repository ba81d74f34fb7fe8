/*
 * Suspend callable that, each time it runs, writes the background-monitoring choice fixed at
 * construction into the settings store.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class SetBackgroundMonitoringAction(
    private val store: SettingsStore,
    private val want: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setBackgroundMonitoring(want)
    }
}
