package com.torbenix.settings

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Preview framing. Unknown or missing values fall back to the original frame. */
val SettingsStore.previewFraming: Flow<PreviewFraming>
    get() = data.map { prefs ->
        runCatching { PreviewFraming.valueOf(prefs[SettingsStore.PREVIEW_FRAMING] ?: "ORIGINAL") }
            .getOrDefault(PreviewFraming.ORIGINAL)
    }
