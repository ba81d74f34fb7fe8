/*
 * Unit tests for the integer pixel arithmetic behind stacking. Weights and exposure are in
 * thousandths (1000 = 1.0), channels are 8-bit, and results round half away from zero before
 * clamping to 0..255. The primitives are checked first, then blendPixel per mode, then
 * BlendCore.stack over whole frames, its input checks and StackRecipe's weight lookup.
 */
package com.torbenix.processing

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProcessingTest {

    /**
     * Packs an opaque ARGB pixel from three 8-bit channels.
     */
    private fun px(r: Int, g: Int, b: Int) = (0xFF shl 24) or (r shl 16) or (g shl 8) or b

    @Test fun primitivesRoundHalvesAwayFromZeroAndClamp() {
        // 1500/1000 = 1.5 rounds up to 2 and -1.5 rounds to -2; 301000/2000 = 150.5 gives 151.
        assertEquals(2, Blend.roundDiv(3 * 500, 1000))
        assertEquals(-2, Blend.roundDiv(-1500, 1000))
        assertEquals(151, Blend.roundDivL(301_000, 2000))
        assertEquals(0, Blend.clamp8(-4))
        assertEquals(255, Blend.clamp8(300))
        assertEquals(2, Blend.scaleChannel(3, 500))
        // Moving toward a target rounds the same amount either way.
        assertEquals(151, Blend.mixToward(100, 201, 500))
        // Half of the 101 gap is 50.5, rounded to 51 in both directions: 100 + 51 and 201 - 51.
        assertEquals(150, Blend.mixToward(201, 100, 500))
        assertEquals(255, Blend.screen(255, 0))
        // 200 × 1.5 = 300 clamps to 255, 100 becomes 150 and 0 stays 0.
        assertEquals(px(255, 150, 0), Blend.applyExposure(px(200, 100, 0), 1500))
        // Alpha is always forced opaque.
        assertEquals(px(10, 20, 30), Blend.applyWeight(0x000A141E, 1000))
    }

    @Test fun blendPixelWeightsTheSourceByMode() {
        val base = px(100, 100, 100)
        val src = px(200, 50, 0)
        // At weight 400 the source becomes (80, 20, 0). Lighten takes the larger channel, so the
        // base survives; at weight 1000 the red 200 wins.
        assertEquals(px(100, 100, 100), Blend.blendPixel(BlendMode.LIGHTEN, base, src, 400))
        assertEquals(px(200, 100, 100), Blend.blendPixel(BlendMode.LIGHTEN, base, src, 1000))
        // Additive adds the weighted source (80, 20, 0) to the base.
        assertEquals(px(180, 120, 100), Blend.blendPixel(BlendMode.ADDITIVE, base, src, 400))
        // Overlay at 500 moves each base channel halfway toward the source: 100→150, 100→75,
        // 100→50.
        assertEquals(px(150, 75, 50), Blend.blendPixel(BlendMode.OVERLAY, base, src, 500))
        // blendPixel leaves the base unchanged in AVERAGE mode; the averaging happens in stack.
        assertEquals(base, Blend.blendPixel(BlendMode.AVERAGE, base, src, 1000))
    }

    @Test fun stackSeedsFromTheWeightedBaseAndBlendsInOrder() {
        val a = intArrayOf(px(10, 10, 10))
        val b = intArrayOf(px(200, 0, 0))
        val c = intArrayOf(px(0, 0, 200))
        // The base (b) at half weight seeds; the others join by lighten.
        assertArrayEquals(intArrayOf(px(100, 10, 200)), BlendCore.stack(listOf(a, b, c), intArrayOf(1000, 500, 1000), BlendMode.LIGHTEN, 1, 1000))
        // Overlay: the last frame pulls last.
        assertArrayEquals(intArrayOf(px(0, 0, 200)), BlendCore.stack(listOf(a, b, c), intArrayOf(1000, 1000, 1000), BlendMode.OVERLAY, 0, 1000))
        // Exposure applies to the finished composite.
        assertArrayEquals(intArrayOf(px(20, 20, 20)), BlendCore.stack(listOf(a), intArrayOf(1000), BlendMode.SCREEN, 7, 2000))
    }

    @Test fun averageNormalisesWeightsAndZeroWeightsGiveBlack() {
        val a = intArrayOf(px(100, 0, 0))
        val b = intArrayOf(px(201, 0, 0))
        // (100 + 201) / 2 = 150.5 rounds to 151.
        assertArrayEquals(intArrayOf(px(151, 0, 0)), BlendCore.stack(listOf(a, b), intArrayOf(1000, 1000), BlendMode.AVERAGE, 0, 1000))
        assertArrayEquals(intArrayOf(px(0, 0, 0)), BlendCore.stack(listOf(a, b), intArrayOf(0, 0), BlendMode.AVERAGE, 0, 1000))
    }

    @Test fun stackRejectsMismatchedInput() {
        val one = intArrayOf(px(1, 1, 1))
        // An empty frame list fails, as do a weight count that differs from the frame count and
        // frames of unequal length.
        assertTrue(runCatching { BlendCore.stack(emptyList(), IntArray(0), BlendMode.LIGHTEN, 0, 1000) }.isFailure)
        assertTrue(runCatching { BlendCore.stack(listOf(one), IntArray(2), BlendMode.LIGHTEN, 0, 1000) }.isFailure)
        assertTrue(runCatching { BlendCore.stack(listOf(one, IntArray(2)), IntArray(2), BlendMode.LIGHTEN, 0, 1000) }.isFailure)
    }

    @Test fun recipeWeightsDefaultToOneAndClamp() {
        val recipe = StackRecipe(perFrameWeight = mapOf(1 to 2.5f, 2 to -1f, 3 to 0.3333f))
        // Frame 0 has no entry and weighs 1. 2.5 clamps to 1, -1 clamps to 0, and 0.3333 becomes
        // 333 thousandths.
        assertEquals(1f, recipe.weightOf(0))
        assertEquals(1f, recipe.weightOf(1))
        assertEquals(0f, recipe.weightOf(2))
        assertEquals(333, recipe.weightMilliOf(3))
    }
}
