package com.torbenix.capture

/**
 * The full collected window around a detected lightning trigger: the
 * pre-trigger context frames plus the post-trigger frames.
 *
 * [stillCount] marks how many leading [frames] form the still window; any
 * frames past that boundary are the extra video-mode window. If not
 * specified, it defaults to [frames].size — the still-frame phase is
 * the whole collected set.
 */
class LightningEvent(
    val frames: List<CapturedFrame>,
    val stillCount: Int = frames.size
) {
    /**
     * Includes any video-mode extra frames. Use stillCount or stillFrames for the still window;
     * brightest is null when that window is empty.
     */
    val frameCount: Int get() = frames.size

    /** The frames of the still window. For still-mode (stillCount == frames.size),
     *  this is all frames. For video-mode, this is the leading subset before the
     *  extra video frames. */
    val stillFrames: List<CapturedFrame> get() = frames.take(stillCount)

    /** The frame with the highest luma. Picks only from [stillFrames], so a
     *  post-trigger video window never influences which frame is labeled
     *  "brightest". */
    val brightest: CapturedFrame?
        get() = stillFrames.maxByOrNull { it.luma }
}
