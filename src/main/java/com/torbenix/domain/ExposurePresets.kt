/*
 * Maps each preset to a fixed manual exposure with focus 0f and locked white balance, then clamps
 * it to the camera's ranges.
 */
package com.torbenix.domain

/** Built-in presets, clamped to the given camera's capabilities. */
fun presetExposure(preset: Preset, caps: CameraCapabilities): ManualExposure {
    val raw = when (preset) {
        Preset.NIGHT_SKY -> ManualExposure(true, iso = 1600, shutterNs = 8_000_000_000L, focusDistance = 0f, wbMode = WbMode.LOCK)
        Preset.CITY_SKYLINE -> ManualExposure(true, iso = 400, shutterNs = 1_000_000_000L, focusDistance = 0f, wbMode = WbMode.LOCK)
        Preset.DISTANT_STORM -> ManualExposure(true, iso = 800, shutterNs = 500_000_000L, focusDistance = 0f, wbMode = WbMode.LOCK)
    }
    // Focus becomes null without manual focus support, and an 8 s shutter drops to the reported
    // maximum.
    return clampManual(raw, caps)
}
