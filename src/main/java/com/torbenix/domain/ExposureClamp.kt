package com.torbenix.domain

/** Clamp manual exposure values into a camera's reported capability ranges. */
fun clampIso(value: Int, caps: CameraCapabilities): Int =
    caps.isoRange?.let { value.coerceIn(it.first, it.last) } ?: value

/**
 * With no reported range, the value passes through unclamped, including values the sensor cannot
 * apply.
 */
fun clampShutterNs(value: Long, caps: CameraCapabilities): Long =
    caps.exposureTimeRangeNs?.let { value.coerceIn(it.first, it.last) } ?: value

/**
 * Focus is in diopters, so minFocusDistance is the upper bound: 12f against a minimum of 10f
 * becomes 10f.
 */
fun clampFocus(value: Float, caps: CameraCapabilities): Float =
    caps.minFocusDistance?.let { value.coerceIn(0f, it) } ?: value.coerceAtLeast(0f)

/**
 * Returns a ManualExposure with every present value clamped to the camera's ranges. Null fields
 * stay null; the focus distance is dropped when the camera does not support manual focus.
 * If [caps] is null, returns [m] unchanged.
 */
fun clampManual(m: ManualExposure, caps: CameraCapabilities?): ManualExposure {
    if (caps == null) return m
    return m.copy(
        iso = m.iso?.let { clampIso(it, caps) },
        shutterNs = m.shutterNs?.let { clampShutterNs(it, caps) },
        focusDistance = m.focusDistance
            ?.takeIf { caps.supportsManualFocus }?.let { clampFocus(it, caps) },
    )
}
