/*
 * Holds one immutable snapshot of trigger state and its numeric readings, starting IDLE with all
 * numbers zero.
 */
package com.torbenix.ui.preview

import com.torbenix.detect.TriggerState

/**
 * As a data class, changes are made with copy() and equality compares all seven fields.
 */
data class HudState(
    val state: TriggerState = TriggerState.IDLE,
    val luma: Double = 0.0,
    val baseline: Double = 0.0,
    val threshold: Double = 0.0,
    val deviation: Double = 0.0,
    val bufferFill: Int = 0,
    val triggerCount: Int = 0,
)
