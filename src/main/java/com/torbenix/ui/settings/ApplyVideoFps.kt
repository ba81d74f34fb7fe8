/*
 * Forwards the fps value to the store's video-fps setter without clamping it.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyVideoFps(store: SettingsStore, fps: Int) {
    store.setVideoFps(fps)
}
