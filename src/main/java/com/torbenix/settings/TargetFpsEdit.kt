/*
 * Writes the target frame rate clamped to 0..240, so 300 is stored as 240.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class TargetFpsEdit(private val fps: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.TARGET_FPS] = fps.coerceIn(0, 240) }
}
