/*
 * Passes the geotag flag to the store's setter, suspending until it returns.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyGeotagEnabled(store: SettingsStore, enabled: Boolean) {
    store.setGeotagEnabled(enabled)
}
