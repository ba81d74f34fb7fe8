package com.torbenix.processing

/**
 * Pixel-level blend operations. Every function here operates on packed ARGB `Int`
 * pixels using integer arithmetic only -- no Android types, no floating point.
 *
 * Weights are integer **milli-units**: `1000` = 1.0x.
 * Alpha is forced to 0xFF.
 *
 * Blending modes:
 *  - [lighten](base, src) -- per-channel max; lets each frame's lightning burst contribute,
 *    background stays the brightest of the stack.
 *  - [screen] -- `1 - (1-a)(1-w)`; brightening with softer highlight rolloff than additive.
 *  - [additive] -- saturating `a + w`; light-additive compositing, max absolute glow.
 *  - [lighten]/[additive] handle per-frame weighting by scaling the source TOWARD black
 *    before combining; [screen] and overlay instead move the base toward the blended value
 *    by the weight via [mixToward].
 *
 * Channel mixing uses [roundDiv] (round-half-away-from-zero) to avoid the truncation bias that
 * plain integer division would introduce into mid/dark pixels.
 */
object Blend {

    /** Integer division rounding halves away from zero, denominator > 0. */
    fun roundDiv(num: Int, den: Int): Int =
        if (num >= 0) (num + den / 2) / den else -((-num + den / 2) / den)

    /** Long variant of [roundDiv] for accumulators. */
    fun roundDivL(num: Long, den: Long): Int =
        (if (num >= 0) (num + den / 2) / den else -((-num + den / 2) / den)).toInt()

    /** `255 - (255-a)(255-w)/255` */
    fun screen(a: Int, w: Int): Int =
        255 - ((255 - a) * (255 - w) / 255)

    /** `min(255, a + w)`. */
    fun additive(a: Int, w: Int): Int =
        clamp8(a + w)

    /** Max of two single channel values. */
    fun lighten(base: Int, src: Int): Int = if (src > base) src else base

    /** Clamp an integer to [0..255]. */
    fun clamp8(v: Int): Int = if (v < 0) 0 else if (v > 255) 255 else v

    /**
     * Scale an 8-bit value by [weightMilli] (1000 = 1.0x): `clamp8(round(ch*w/1000))`.
     * Operates on one channel. `1.0x` returns the channel unchanged.
     */
    fun scaleChannel(channel: Int, weightMilli: Int): Int {
        // The 1.0x fast path skips the multiply and divide. Otherwise halves round away from zero:
        // 3 at 500 gives 1500, which rounds to 2, where plain division would give 1.
        if (weightMilli == 1000) return channel
        return clamp8(roundDiv(channel * weightMilli, 1000))
    }

    /**
     * Weighted blend of [base] and [target] using [weightMilli]:
     * `clamp8(base + round(w * (target - base) / 1000))` per channel.
     *
     * At weight = 1.0x this returns [target] (base contributes zero). At weight = 0x it returns base
     * unchanged (target contributes zero). Increasing weight moves the result from
     * [base] toward [target].
     */
    fun mixToward(base: Int, target: Int, weightMilli: Int): Int {
        if (weightMilli == 1000) return target
        // Example: base 100, target 201, weight 500 adds round(50.5) = 51, giving 151. The reverse
        // direction subtracts 51, so rounding is symmetric. The clamp covers weights outside
        // 0..1000.
        val blended = base + roundDiv(weightMilli * (target - base), 1000)
        return clamp8(blended)
    }

    /** Unpack a packed ARGB pixel into (r, g, b). Alpha is discarded. */
    private fun rgb(pixel: Int): Triple<Int, Int, Int> =
        Triple(pixel ushr 16 and 0xFF, pixel ushr 8 and 0xFF, pixel and 0xFF)

    /**
     * Alpha is always 0xFF. Each channel must already be within 0..255, or its bits spill into the
     * neighbouring channel.
     */
    private fun pack(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    /** Bring a pixel toward black by [weightMilli]: `clamp8(round(ch*w/1000))` per channel. */
    fun applyWeight(pixel: Int, weightMilli: Int): Int {
        // Even at 1.0x the pixel is repacked, so the result always carries alpha 0xFF.
        if (weightMilli == 1000) return pack(
            rgb(pixel).first, rgb(pixel).second, rgb(pixel).third
        )
        val (r, g, b) = rgb(pixel)
        return pack(scaleChannel(r, weightMilli), scaleChannel(g, weightMilli), scaleChannel(b, weightMilli))
    }

    /**
     * Uniformly brighten/attenuate [pixel] by [exposureMilli] (1000 = 1.0x) with final clamp.
     * White stays white (clamps); mid/dark values scale up toward the clip point.
     */
    fun applyExposure(pixel: Int, exposureMilli: Int): Int {
        if (exposureMilli == 1000) return pack(
            rgb(pixel).first, rgb(pixel).second, rgb(pixel).third
        )
        val (r, g, b) = rgb(pixel)
        // Exposure above 1000 can push a channel past 255: 200 at 1500 becomes 300 and clamps to
        // 255.
        return pack(
            clamp8(roundDiv(r * exposureMilli, 1000)),
            clamp8(roundDiv(g * exposureMilli, 1000)),
            clamp8(roundDiv(b * exposureMilli, 1000))
        )
    }

    /** Blend a full pixel according to [mode] for a (base, src) pair. */
    fun blendPixel(mode: BlendMode, base: Int, src: Int, weightMilli: Int): Int {
        val (br, bg, bb) = rgb(base)
        val (sr, sg, sb) = rgb(src)
        val r: Int; val g: Int; val b: Int
        when (mode) {
            BlendMode.LIGHTEN -> {
                // The source is dimmed by its weight before the max, so a weighted frame only wins
                // where it stays brighter than the accumulator.
                r = lighten(br, scaleChannel(sr, weightMilli))
                g = lighten(bg, scaleChannel(sg, weightMilli))
                b = lighten(bb, scaleChannel(sb, weightMilli))
            }
            BlendMode.ADDITIVE -> {
                r = additive(br, scaleChannel(sr, weightMilli))
                g = additive(bg, scaleChannel(sg, weightMilli))
                b = additive(bb, scaleChannel(sb, weightMilli))
            }
            BlendMode.SCREEN -> {
                // The screened value is never below base, and the weight sets how far base moves
                // toward it.
                r = mixToward(br, screen(br, sr), weightMilli)
                g = mixToward(bg, screen(bg, sg), weightMilli)
                b = mixToward(bb, screen(bb, sb), weightMilli)
            }
            BlendMode.OVERLAY -> {
                r = mixToward(br, sr, weightMilli)
                g = mixToward(bg, sg, weightMilli)
                b = mixToward(bb, sb, weightMilli)
            }
            BlendMode.AVERAGE -> {
                r = br; g = bg; b = bb // per-pair no-op; real mean in BlendCore
            }
        }
        return pack(r, g, b)
    }
}
