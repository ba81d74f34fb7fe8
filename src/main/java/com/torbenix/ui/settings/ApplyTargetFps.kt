/*
 * Forwards the fps value to the store's target-fps setter without clamping it.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyTargetFps(store: SettingsStore, fps: Int) {
    store.setTargetFps(fps)
}
