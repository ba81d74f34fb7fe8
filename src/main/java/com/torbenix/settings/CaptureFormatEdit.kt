/*
 * Writes the chosen CaptureFormat's enum constant name into the capture-format preference when
 * invoked with preferences.
 */
package com.torbenix.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.torbenix.domain.CaptureFormat

internal class CaptureFormatEdit(private val format: CaptureFormat) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(p: MutablePreferences) { p[SettingsStore.CAPTURE_FORMAT] = format.name }
}
