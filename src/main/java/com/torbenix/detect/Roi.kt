package com.torbenix.detect

/**
 * Region of interest as fractions of the frame (0..1).
 */
data class Roi(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Also true for bounds beyond 0..1, which meanLuma clamps to the frame.
     */
    val isFull: Boolean
        get() = left <= 0f && top <= 0f && right >= 1f && bottom >= 1f

    companion object {
        val FULL = Roi(0f, 0f, 1f, 1f)
    }
}
