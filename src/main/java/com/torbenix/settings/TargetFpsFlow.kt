package com.torbenix.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The target FPS, clamped to 0..240. Default 0. */
val SettingsStore.targetFps: Flow<Int>
    get() = data.map { (it[SettingsStore.TARGET_FPS] ?: 0).coerceIn(0, 240) }
