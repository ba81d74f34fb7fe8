package com.torbenix.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether sound is enabled. Defaults to on. */
val SettingsStore.sound: Flow<Boolean>
    get() = data.map { it[SettingsStore.SOUND] ?: true }
