package com.torbenix.capture

import com.torbenix.detect.RingBuffer

/**
 * Capture engine: every frame is fed in via [offer], and [onTrigger] is called
 * when detection fires.
 *
 * Two modes, picked at construction site via [videoExtraFrames]:
 *
 * **Still mode** (`videoExtraFrames == 0`): on [onTrigger], freezes a copy of the
 * pre-trigger buffer and continues collecting [postTriggerFrames] post-trigger
 * frames, then hands the whole window to [onEvent] and returns to buffering.
 *
 * **Video mode** (`videoExtraFrames > 0`): once [postTriggerFrames] post-trigger
 * frames have been collected, the collected size is recorded as the
 * [LightningEvent.stillCount] boundary. Collection then keeps recording for
 * another [videoExtraFrames] frames before the event is handed to [onEvent].
 * One frame in, one decision out — there is no overlapping-event queue.
 */
class EventCapture(
    private val preTriggerFrames: Int,
    private val postTriggerFrames: Int,
    private val videoExtraFrames: Int = 0
) {

    /**
     * coerceAtLeast(1) keeps the ring valid when preTriggerFrames is 0.
     */
    private val ring = RingBuffer<CapturedFrame>(preTriggerFrames.coerceAtLeast(1))
    private val collected = ArrayList<CapturedFrame>()

    /** Count of frames collected so far (mid-event). When idle, pre-trigger ring size. */
    val bufferFill: Int get() = if (collecting) collected.size else ring.size
    val isCollecting: Boolean get() = collecting

    private var collecting = false
    private var postCount = 0
    private var stillCount = 0  // collected size once the post-trigger still window is full

    var onEvent: ((LightningEvent) -> Unit)? = null

    /** Feed one frame in. May emit at most one event. */
    fun offer(frame: CapturedFrame) {
        if (collecting) {
            collected.add(frame)
            postCount++
            if (postCount == postTriggerFrames) {
                stillCount = collected.size
            }
            // With post 10 and extra 20, the event fires on the 30th frame after the trigger. In
            // still mode with post 10, it fires on the 10th.
            if (postCount >= postTriggerFrames + videoExtraFrames) {
                finishEvent()
            }
        } else {
            ring.add(frame)
        }
    }

    /**
     * Detection fired — start collecting the post-trigger window.
     * Idempotent while an event is already collecting (duplicate triggers are ignored).
     */
    fun onTrigger() {
        if (collecting) {
            return
        }
        collecting = true
        postCount = 0
        stillCount = 0
        collected.clear()
        // Pre-trigger frames go first, so frames stay in time order.
        collected.addAll(ring.snapshot())
    }

    private fun finishEvent() {
        // Copy before clearing, or the emitted event would share the list that is emptied next.
        val frames = collected.toList()
        // stillCount == 0 means the still boundary was never recorded (e.g. postTriggerFrames == 0);
        // treat the entire collected snapshot as the still set in that case.
        val stillBoundary = if (stillCount > 0) stillCount else frames.size
        // Reset: back to buffering with an empty pre-trigger ring.
        collecting = false
        postCount = 0
        stillCount = 0
        collected.clear()
        // The next event's pre-trigger context holds only frames that arrive after this one.
        ring.clear()
        // Called after the reset, so the callback sees idle state and may offer or trigger again.
        onEvent?.invoke(LightningEvent(frames, stillBoundary))
    }

    fun reset() {
        collecting = false
        postCount = 0
        stillCount = 0
        collected.clear()
        ring.clear()
    }
}
