package com.torbenix.detect

/** Diagnostics exposed each time [LightningTriggerEngine.onLuma] runs. */
data class DetectionFrame(
    val state: TriggerState,
    val luma: Double,
    val baseline: Double,
    val threshold: Double,
    val deviation: Double,
    val triggered: Boolean,
    val triggerCount: Int,
)
