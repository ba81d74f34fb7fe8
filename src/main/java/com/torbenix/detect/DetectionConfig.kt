package com.torbenix.detect

data class DetectionConfig(
    // EMA smoothing factor for baseline; smaller = slower, more stable baseline.
    val emaAlpha: Double = 0.05,
    // Absolute luma rise above baseline required to trigger.
    val triggerDelta: Double = 18.0,
    // Milliseconds to ignore detection after a trigger, to avoid double-counting one flash.
    val cooldownMs: Long = 1500,
    // Frames collected right after arming to seed the baseline before ARMED.
    val warmupFrames: Int = 8,
    // Frames to keep from before a trigger.
    val preTriggerFrames: Int = 8,
    // Frames to keep from after a trigger.
    val postTriggerFrames: Int = 16,
    val roi: Roi = Roi.FULL,
) {
    companion object {
        // User-facing sensitivity (0..1) -> deviation threshold. Higher sensitivity = lower
        // threshold = more sensitive. Range is 45 down to 6.
        fun deltaForSensitivity(sensitivity: Double): Double {
            // Out-of-range input is clamped, so 1.5 gives the minimum threshold of 6.
            val s = sensitivity.coerceIn(0.0, 1.0)
            // Example: sensitivity 0.5 gives 45 - 19.5 = 25.5.
            return 45.0 - 39.0 * s
        }
    }
}
