/*
 * Suspend callable that writes its fixed screen mode to the settings store on each invocation; a
 * different mode needs a new instance.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.ScreenMode
import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class SetScreenModeAction(
    private val store: SettingsStore,
    private val mode: ScreenMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setScreenMode(mode)
    }
}
