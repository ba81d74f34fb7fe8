package com.torbenix.detect

/**
 * Pure (no Android dependencies) state machine that turns a stream of mean-luma samples into
 * lightning triggers. Driven by calling [onLuma] once per camera frame.
 *
 * Detection logic: keep an exponential moving average of scene luma as the baseline. A trigger
 * fires when luma rises more than [DetectionConfig.triggerDelta] above the baseline while ARMED, then
 * the engine enters a cooldown so a single flash's flicker doesn't fire repeatedly.
 */
class LightningTriggerEngine(var config: DetectionConfig = DetectionConfig()) {

    var state: TriggerState = TriggerState.IDLE
        private set
    var triggerCount: Int = 0
        private set

    private var baseline: Double = 0.0
    private var baselineInitialized = false
    private var cooldownUntilMs: Long = 0
    private var armingFrames: Int = 0

    /** Begin detecting: collect warmup frames to seed the baseline, then become ARMED. */
    fun arm(): Boolean {
        // Refused unless IDLE; from ERROR, call clearError or reset first. triggerCount carries
        // over between arms.
        if (state != TriggerState.IDLE) return false
        state = TriggerState.ARMING
        resetBaseline()
        return true
    }

    /**
     * Keeps triggerCount, baseline and cooldown; a later arm() re-seeds the baseline anyway.
     */
    fun disarm() {
        state = TriggerState.IDLE
    }

    fun error() {
        state = TriggerState.ERROR
    }

    fun clearError() {
        if (state == TriggerState.ERROR) state = TriggerState.IDLE
    }

    fun reset() {
        state = TriggerState.IDLE
        triggerCount = 0
        cooldownUntilMs = 0
        resetBaseline()
    }

    private fun resetBaseline() {
        baseline = 0.0
        baselineInitialized = false
        armingFrames = 0
    }

    /**
     * Feed one frame's mean luma. Returns a [DetectionFrame] describing the current decision.
     */
    fun onLuma(luma: Double, timestampMs: Long): DetectionFrame {
        when (state) {
            // These frames report the last baseline unchanged.
            TriggerState.IDLE, TriggerState.ERROR -> return frame(luma, triggered = false)

            TriggerState.ARMING -> {
                // The first arming frame sets the baseline directly. With warmupFrames of 0 or 1,
                // ARMED is still reached only after one frame.
                updateBaseline(luma, fast = true)
                armingFrames++
                if (armingFrames >= config.warmupFrames) state = TriggerState.ARMED
                return frame(luma, triggered = false)
            }

            TriggerState.ARMED -> {
                // A flash frame is not folded into the baseline, so it cannot raise the threshold
                // for later frames.
                if (luma - baseline > config.triggerDelta) {
                    triggerCount++
                    cooldownUntilMs = timestampMs + config.cooldownMs
                    state = TriggerState.TRIGGERED
                    return frame(luma, triggered = true)
                }
                updateBaseline(luma, fast = false)
                return frame(luma, triggered = false)
            }

            TriggerState.TRIGGERED -> {
                // Settle into cooldown on the next frame.
                state = TriggerState.COOLDOWN
                return frame(luma, triggered = false)
            }

            TriggerState.COOLDOWN -> {
                updateBaseline(luma, fast = false)
                // Baseline keeps adapting during cooldown, so lingering brightness is absorbed
                // before re-arming.
                if (timestampMs >= cooldownUntilMs) state = TriggerState.ARMED
                return frame(luma, triggered = false)
            }
        }
    }

    private fun updateBaseline(luma: Double, fast: Boolean) {
        if (!baselineInitialized) {
            baseline = luma
            baselineInitialized = true
            return
        }
        // Faster adaptation while arming; slower during normal operation.
        val alpha = if (fast) maxOf(config.emaAlpha, 0.25) else config.emaAlpha
        baseline = alpha * luma + (1 - alpha) * baseline
    }

    private fun frame(luma: Double, triggered: Boolean) = DetectionFrame(
        state = state,
        luma = luma,
        baseline = baseline,
        threshold = baseline + config.triggerDelta,
        deviation = luma - baseline,
        triggered = triggered,
        triggerCount = triggerCount,
    )
}
