package com.torbenix.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Extra video frames, clamped to 0..96. Default 0. */
val SettingsStore.extraVideoFrames: Flow<Int>
    get() = data.map { (it[SettingsStore.VIDEO_EXTRA_FRAMES] ?: 0).coerceIn(0, 96) }
