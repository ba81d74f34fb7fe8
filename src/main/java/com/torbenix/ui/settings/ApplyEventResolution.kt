/*
 * Hands the event resolution to the store's setter, suspending until that call returns.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.EventResolution
import com.torbenix.settings.SettingsStore

suspend fun applyEventResolution(store: SettingsStore, resolution: EventResolution) {
    store.setEventResolution(resolution)
}
