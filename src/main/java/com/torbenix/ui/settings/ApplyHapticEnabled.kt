/*
 * Forwards the haptic flag to the store's setter, so callers need a coroutine.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyHapticEnabled(store: SettingsStore, enabled: Boolean) {
    store.setHapticEnabled(enabled)
}
