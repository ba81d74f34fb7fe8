package com.torbenix.camera

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * A [TextureView] that can resize itself to an exact camera aspect ratio so the preview is
 * letterboxed/pillarboxed rather than stretched - the stock TextureView fills whatever its parent
 * gives it, which distorts any non-matching aspect.
 *
 * [ratioWidth] : [ratioHeight] is the desired width:height ratio (e.g. 16:9, or 4:3). Call
 * [setAspectRatio] once the camera output size is known; with both at 0 this behaves exactly like a
 * normal full-bleed [TextureView].
 */
class AutoFitTextureView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : TextureView(context, attrs, defStyle) {

    private var ratioWidth = 0
    private var ratioHeight = 0
    private var fillParent = false

    /** Negative values are ignored. */
    fun setAspectRatio(width: Int, height: Int) {
        // Zero is accepted and switches the ratio off again.
        if (width < 0 || height < 0) return
        ratioWidth = width
        ratioHeight = height
        requestLayout()
    }

    /** Fill the available space instead of keeping the aspect ratio. */
    fun setFillParent(fill: Boolean) {
        if (fillParent == fill) return
        fillParent = fill
        requestLayout()
    }

    /**
     * super.onMeasure runs first to satisfy the measure contract, and every branch below then
     * replaces its result.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // Fill mode ignores the ratio; the 1px floor keeps a zero-size parent from producing a
        // zero-size view.
        if (fillParent) { setMeasuredDimension(maxOf(1, width), maxOf(1, height)); return }

        // Integer math truncates. Example: a 1080x1920 space at 3:4 would need width 1440, so it
        // is width-constrained and becomes 1080x1440.
        if (ratioWidth == 0 || ratioHeight == 0) {
            // No ratio known yet - just fill the space, like a plain TextureView.
            setMeasuredDimension(width, height)
        } else if (width < (height * ratioWidth / ratioHeight)) {
            // Width-constrained: keep width, shrink height to the ratio.
            setMeasuredDimension(width, width * ratioHeight / ratioWidth)
        } else {
            // Height-constrained: keep height, shrink width to the ratio.
            setMeasuredDimension(height * ratioWidth / ratioHeight, height)
        }
        // Never report a 0 dimension.
        if (measuredWidth == 0 || measuredHeight == 0) setMeasuredDimension(maxOf(1, width), maxOf(1, height))
    }
}
