/*
 * Forwards the frame count to the store's extra-frames setter with no range check.
 */
package com.torbenix.ui.settings

import com.torbenix.settings.SettingsStore

suspend fun applyVideoExtraFrames(store: SettingsStore, frames: Int) {
    store.setVideoExtraFrames(frames)
}
