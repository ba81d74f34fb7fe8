package com.torbenix.camera

import com.torbenix.settings.PreviewFraming

/** Pure math for the live-preview framing. */
object PreviewTransform {

    /** Scale that makes the buffer cover [viewW]×[viewH]; 1 for an empty buffer. */
    fun coverScale(viewW: Float, viewH: Float, bufW: Float, bufH: Float): Float {
        // Avoids dividing by zero.
        if (bufW <= 0f || bufH <= 0f) return 1f
        // The larger ratio makes both sides cover the view. For example, view 1080×1920 and buffer
        // 1920×1080 give max(0.5625, 1.78) = 1.78.
        return maxOf(viewW / bufW, viewH / bufH)
    }

    /** Every framing except ORIGINAL maps buffer pixels onto view pixels. */
    fun cropsToView(framing: PreviewFraming): Boolean = framing != PreviewFraming.ORIGINAL
}
