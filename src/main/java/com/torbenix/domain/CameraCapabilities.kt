package com.torbenix.domain

/**
 * Static capabilities reported for a camera. Nullable fields are null when the camera does not
 * report the value.
 */
data class CameraCapabilities(
    val manualSensor: Boolean,
    val rawSupported: Boolean,
    val focalLengthsMm: List<Float>,
    val isLogicalMultiCamera: Boolean,
    val isoRange: IntRange?,
    val exposureTimeRangeNs: LongRange?,
    val minFocusDistance: Float?,        // diopters; 0f == fixed focus, null == unknown
    val focusCalibrated: Boolean,
    val manualPostProcessing: Boolean,
) {
    /** True only when the sensor is manually controllable AND the minimum focus distance is above zero. */
    val supportsManualFocus: Boolean get() = manualSensor && (minFocusDistance ?: 0f) > 0f
}
