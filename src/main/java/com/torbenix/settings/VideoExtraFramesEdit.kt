/*
 * Writes the extra video frame count clamped to 0..96, so -3 is stored as 0.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class VideoExtraFramesEdit(private val frames: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.VIDEO_EXTRA_FRAMES] = frames.coerceIn(0, 96) }
}
