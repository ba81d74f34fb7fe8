/*
 * Writes the geotag on/off flag into its Boolean preference when invoked with mutable preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class GeotagEdit(private val enabled: Boolean) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.GEOTAG] = enabled }
}
