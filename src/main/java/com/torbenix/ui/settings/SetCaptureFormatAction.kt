/*
 * Suspend callable that stores the capture format chosen at construction; running it again writes
 * the same format, so a different format needs a new instance.
 */
package com.torbenix.ui.settings

import com.torbenix.domain.CaptureFormat
import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.CoroutineScope

internal class SetCaptureFormatAction(
    private val store: SettingsStore,
    private val format: CaptureFormat,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.setCaptureFormat(format)
    }
}
