/*
 * Writes the sound on/off flag into its Boolean preference when invoked with mutable preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class SoundEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.SOUND] = enabled }
}
