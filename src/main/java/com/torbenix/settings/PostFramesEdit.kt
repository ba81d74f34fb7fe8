/*
 * Writes the post-frame count clamped to 4..32, so 50 is stored as 32.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PostFramesEdit(private val frames: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.POST_FRAMES] = frames.coerceIn(4, 32) }
}
