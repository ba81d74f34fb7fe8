package com.torbenix.detect

/**
 * States of [LightningTriggerEngine].
 */
enum class TriggerState {
    /** Not listening. */
    IDLE,

    /** Listening; waiting for the background baseline to settle before detecting. */
    ARMING,

    /** Listening; a flash will trigger. */
    ARMED,

    /** A flash was just detected; the next frame moves the engine to COOLDOWN. */
    TRIGGERED,

    /** Listening but ignoring detections for a short window after a flash. */
    COOLDOWN,

    /** Error; no detection until cleared or reset. */
    ERROR,
}
