/*
 * Suspend callable that writes the sound-enabled flag given at construction to the settings store
 * each time it runs.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class SetSoundEnabledAction(
    private val store: SettingsStore,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setSoundEnabled(enabled)
    }
}
