/*
 * Writes the screen mode's enum constant name into its preference when invoked with preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class ScreenModeEdit(private val mode: ScreenMode) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.SCREEN_MODE] = mode.name }
}
