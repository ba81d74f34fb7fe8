/*
 * Writes the save-video on/off flag into its Boolean preference when invoked with preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveVideoEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.SAVE_VIDEO] = enabled }
}
