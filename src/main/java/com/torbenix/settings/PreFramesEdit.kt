/*
 * Writes the pre-frame count clamped to 2..16, so 1 is stored as 2.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PreFramesEdit(private val frames: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.PRE_FRAMES] = frames.coerceIn(2, 16) }
}
