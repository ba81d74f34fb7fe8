package com.torbenix.detect

object Luminance {
    /**
     * Mean luma of a [Roi]-cropped view of a Y (luma) plane.
     *
     * @param y        luma plane bytes.
     * @param width    frame width in pixels.
     * @param height   frame height in pixels.
     * @param rowStride bytes per row in [y].
     * @param pixelStride step between successive luma pixels within a row (1 for packed).
     * @param roi      region to average, in normalized coordinates.
     * @param sample   sample every Nth pixel in both axes; 1 = full fidelity.
     */
    fun meanLuma(
        y: ByteArray,
        width: Int,
        height: Int,
        rowStride: Int = width,
        pixelStride: Int = 1,
        roi: Roi = Roi.FULL,
        sample: Int = 1,
    ): Double {
        // A sample below 1 is treated as 1.
        val step = if (sample < 1) 1 else sample
        // Each axis keeps at least one pixel, so count is never zero. A width or height of 0 makes
        // coerceIn throw.
        val left = (roi.left * width).toInt().coerceIn(0, width - 1)
        val right = (roi.right * width).toInt().coerceIn(left + 1, width)
        val top = (roi.top * height).toInt().coerceIn(0, height - 1)
        val bottom = (roi.bottom * height).toInt().coerceIn(top + 1, height)

        var sum = 0L
        var count = 0L
        var row = top
        while (row < bottom) {
            // Indexing by rowStride skips any row padding beyond the pixels.
            val rowBase = row * rowStride
            var col = left
            while (col < right) {
                // The mask reads the signed byte as 0..255.
                sum += y[rowBase + col * pixelStride].toInt() and 0xFF
                count++
                col += step
            }
            row += step
        }
        return if (count == 0L) 0.0 else sum.toDouble() / count
    }
}
