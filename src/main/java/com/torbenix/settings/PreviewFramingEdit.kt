/*
 * Writes the preview framing mode's enum constant name into its preference when invoked with
 * preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences

internal class PreviewFramingEdit(private val mode: PreviewFraming) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.PREVIEW_FRAMING] = mode.name }
}
