package com.torbenix.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Video frame rate, clamped to the 4-30 range. Default 12. */
val SettingsStore.videoFps: Flow<Int>
    get() = data.map { (it[SettingsStore.VIDEO_FPS] ?: 12).coerceIn(4, 30) }
