/*
 * Suspend callable that holds one preview framing and writes it to the settings store each time it
 * runs; the framing cannot change after construction.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.PreviewFraming
import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class SetPreviewFramingAction(
    private val store: SettingsStore,
    private val framing: PreviewFraming,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setPreviewFraming(framing)
    }
}
