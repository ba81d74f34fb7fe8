package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

/** Sets the video frame rate, clamped to the 4-30 range. */
class SetVideoFpsEdit(private val fps: Int) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // Clamped on write as well as read, so 60 stores 30.
        preferences[SettingsStore.VIDEO_FPS] = fps.coerceIn(4, 30)
    }
}
