/*
 * Writes the resolution's enum constant name, not its ordinal, into the event-resolution
 * preference when invoked.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class EventResolutionEdit(private val resolution: EventResolution) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.EVENT_RESOLUTION] = resolution.name }
}
