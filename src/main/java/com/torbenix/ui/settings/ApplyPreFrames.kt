/*
 * Forwards the frame count to the store's pre-frames setter with no range check.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyPreFrames(store: SettingsStore, frames: Int) {
    store.setPreFrames(frames)
}
