package com.torbenix.processing

/**
 * Pure stacking core built on the [Blend] primitives (no I/O).
 *
 * Weights are integer milli-units (1000 = 1.0x):
 *  - lighten/screen/additive/overlay: the chosen base frame (weighted) seeds the result, then the
 *    other frames combine in order by the weighted [Blend] primitives.
 *  - average: weighted sum + round-half-up.
 *
 * Frames must all be the same size (asserted).
 */
object BlendCore {

    /** Stack [frames] (each an [IntArray] of identical size) into one ARGB result. */
    fun stack(
        frames: List<IntArray>,
        weightsMilli: IntArray,
        mode: BlendMode,
        baseFrame: Int,
        exposureMilli: Int
    ): IntArray {
        require(frames.isNotEmpty()) { "no frames to stack" }
        val n = frames.size
        val len = frames[0].size
        require(weightsMilli.size == n) { "weights must align to frames" }
        require(frames.all { it.size == len }) { "frames must be the same size" }

        // AVERAGE returns before any seeding, so baseFrame plays no part there and its weights are
        // normalized instead.
        if (mode == BlendMode.AVERAGE) return average(frames, weightsMilli, len, exposureMilli)

        // Seed the base accumulator from the chosen base frame (weighted like every frame).
        val base = baseFrame.coerceIn(0, n - 1)
        // An out-of-range baseFrame is clamped, so 7 with three frames uses frame 2. Its weight
        // applies too, so weight 0 seeds black.
        val acc = IntArray(len)
        frames[base].let { src ->
            val w = weightsMilli[base]
            for (i in 0 until len) acc[i] = Blend.applyWeight(src[i], w)
        }
        // Frames combine in index order. OVERLAY depends on this, because the last frames pull the
        // result last.
        for (f in 0 until n) {
            if (f == base) continue
            val src = frames[f]
            val w = weightsMilli[f]
            for (i in 0 until len) acc[i] = Blend.blendPixel(mode, acc[i], src[i], w)
        }
        if (exposureMilli != 1000) {
            for (i in 0 until len) acc[i] = Blend.applyExposure(acc[i], exposureMilli)
        }
        return acc
    }

    /**
     * Per-channel weighted average with round-half-up, then uniform exposure. Weights normalize so
     * equal weights = arithmetic mean. Exposure scales the mean (image brightness, not a LUT).
     */
    private fun average(
        frames: List<IntArray>,
        weightsMilli: IntArray,
        len: Int,
        exposureMilli: Int
    ): IntArray {
        val sr = LongArray(len); val sg = LongArray(len); val sb = LongArray(len)
        var totalW = 0L
        for (f in frames.indices) {
            val src = frames[f]
            // Sums use Long because 255 times a weight, summed over many frames, can outgrow Int.
            val w = weightsMilli[f].toLong()
            totalW += w
            for (i in 0 until len) {
                val p = src[i]
                sr[i] += ((p ushr 16) and 0xFF) * w
                sg[i] += ((p ushr 8) and 0xFF) * w
                sb[i] += (p and 0xFF) * w
            }
        }
        // A zero weight total would divide by zero. Using 1 instead turns all-zero weights into
        // black.
        val denom = if (totalW == 0L) 1L else totalW
        val acc = IntArray(len)
        for (i in 0 until len) {
            // Example: 100 and 201 at weight 1000 each give 301000 over 2000, and 150.5 rounds up
            // to 151.
            var r = Blend.roundDivL(sr[i], denom)
            var g = Blend.roundDivL(sg[i], denom)
            var b = Blend.roundDivL(sb[i], denom)
            if (exposureMilli != 1000) {
                r = Blend.clamp8(Blend.roundDiv(r * exposureMilli, 1000))
                g = Blend.clamp8(Blend.roundDiv(g * exposureMilli, 1000))
                b = Blend.clamp8(Blend.roundDiv(b * exposureMilli, 1000))
            }
            acc[i] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        return acc
    }
}
