/*
 * Writes the haptic on/off flag into its Boolean preference when invoked with mutable preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class HapticEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.HAPTIC] = enabled }
}
