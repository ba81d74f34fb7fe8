/*
 * Passes the save-video flag straight to the store's setter, suspending until it returns.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applySaveVideo(store: SettingsStore, enabled: Boolean) {
    store.setSaveVideo(enabled)
}
