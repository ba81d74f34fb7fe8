package com.torbenix.processing

import android.graphics.Rect

/**
 * User choices for the processing stage: which frames are included, the base frame, each
 * frame's weight, the blend mode, exposure compensation, and an optional crop rect.
 *
 * The default recipe selects no frames, uses index 0 as base, weights all at 1.0, and
 * applies lighten blending at exposure 1.0 with no crop.
 */
data class StackRecipe(
    val selectedIndices: Set<Int> = emptySet(),
    val baseIndex: Int = 0,
    val perFrameWeight: Map<Int, Float> = emptyMap(),
    val blendMode: BlendMode = BlendMode.LIGHTEN,
    val exposureComp: Float = 1.0f,
    /** Optional crop rect. Null = no crop. */
    val crop: Rect? = null
) {
    /** Weight for [index], defaulting to 1.0 when not explicitly set, clamped to [0, 1]. */
    fun weightOf(index: Int): Float = (perFrameWeight[index] ?: 1.0f).coerceIn(0.0f, 1.0f)

    /** Integer-milli weight for exact pixel math (truncated `weight * 1000`). */
    fun weightMilliOf(index: Int): Int = (weightOf(index) * 1000).toInt()
}
