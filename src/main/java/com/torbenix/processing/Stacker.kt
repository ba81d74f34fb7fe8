package com.torbenix.processing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import com.torbenix.core.ThLog
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders a frame stack from disk. Frames are decoded at a downsample factor and streamed
 * one frame at a time into a running accumulator, then converted to a single [Bitmap]; only the
 * accumulator and one decoded frame are held in memory. Per-pixel math lives in [Blend].
 */
object Stacker {

    /**
     * Composite [files] (the session frames) per [recipe]. Decoding with [BitmapFactory.Options.inSampleSize]
     * = [sampleSize] keeps memory low; the crop rect is given in full-resolution coordinates and scaled
     * accordingly. Returns null if there is nothing usable.
     */
    suspend fun render(files: List<File>, recipe: StackRecipe, sampleSize: Int = 1): Bitmap? =
        withContext(Dispatchers.IO) {
            // A sampleSize of 0 or less decodes at full resolution. The decoder rounds the factor
            // down to a power of two (3 decodes as 2), so that rounded value is the crop divisor.
            val opts = BitmapFactory.Options().apply { inSampleSize = Integer.highestOneBit(maxOf(1, sampleSize)) }
            // Exposure is kept in thousandths so per-pixel scaling stays integer: 1.5f becomes
            // 1500, and 1000 means unchanged.
            val exposureMilli = (recipe.exposureComp.coerceIn(0.1f, 8.0f) * 1000f).roundToInt()
            var w = 0
            var h = 0

            fun decode(idx: Int): IntArray? {
                val bmp = try {
                    BitmapFactory.decodeFile(files[idx].absolutePath, opts)
                } catch (t: Throwable) {
                    ThLog.w("stack decode failed for frame $idx: ${t.message}"); null
                } ?: return null
                // The first frame that decodes fixes the output size; any later frame of another
                // size is dropped like a failed decode.
                if (w == 0) { w = bmp.width; h = bmp.height }
                if (bmp.width != w || bmp.height != h) { bmp.recycle(); return null }
                val px = IntArray(w * h)
                bmp.getPixels(px, 0, w, 0, 0, w, h)
                bmp.recycle()
                return px
            }

            val accum: IntArray
            // Out-of-range indices are dropped and the rest taken in file order; duplicates are
            // kept, so a repeated index is blended twice.
            val selectedFinal = recipe.selectedIndices.filter { it in files.indices }.sorted()
            if (selectedFinal.isEmpty()) return@withContext null

            if (recipe.blendMode == BlendMode.AVERAGE) {
                var sr: LongArray? = null; var sg: LongArray? = null; var sb: LongArray? = null
                var wSum = 0L
                for (i in selectedFinal) {
                    val px = decode(i) ?: continue
                    // Sums are allocated only after a frame decodes, since w and h are unknown
                    // until then.
                    if (sr == null) { sr = LongArray(w * h); sg = LongArray(w * h); sb = LongArray(w * h) }
                    // Long sums avoid overflow, as each frame adds up to 255 times its weight per
                    // channel per pixel.
                    val wt = recipe.weightMilliOf(i).toLong()
                    wSum += wt
                    for (k in px.indices) {
                        val c = px[k]
                        sr!![k] += ((c ushr 16) and 0xff) * wt
                        sg!![k] += ((c ushr 8) and 0xff) * wt
                        sb!![k] += (c and 0xff) * wt
                    }
                }
                if (sr == null) return@withContext null
                // If every weight is zero all sums are zero too, so dividing by 1 yields black
                // instead of throwing.
                val div = if (wSum == 0L) 1L else wSum
                accum = IntArray(w * h)
                for (k in accum.indices) {
                    var r = Blend.roundDivL(sr!![k], div); var g = Blend.roundDivL(sg!![k], div); var b = Blend.roundDivL(sb!![k], div)
                    // Example: a channel mean of 200 at 1500 becomes 300 before clamp8.
                    if (exposureMilli != 1000) {
                        r = Blend.clamp8(Blend.roundDiv(r * exposureMilli, 1000))
                        g = Blend.clamp8(Blend.roundDiv(g * exposureMilli, 1000))
                        b = Blend.clamp8(Blend.roundDiv(b * exposureMilli, 1000))
                    }
                    // Alpha is forced opaque; source alpha is not averaged.
                    accum[k] = (0xff shl 24) or (r shl 16) or (g shl 8) or b
                }
            } else {
                // Seed with an actual frame so a base index outside the kept sequence can never break the composite.
                val base = if (recipe.baseIndex in selectedFinal) recipe.baseIndex else selectedFinal.first()
                // Unlike other frames, a base that fails to decode aborts the whole render, since
                // it seeds the accumulator and fixes the size.
                val baseData = decode(base) ?: return@withContext null
                accum = IntArray(w * h)
                for (k in accum.indices) accum[k] = Blend.applyWeight(baseData[k], recipe.weightMilliOf(base))
                for (i in selectedFinal) {
                    // The base already seeded accum, so blending it again would count it twice.
                    if (i == base) continue
                    val px = decode(i) ?: continue
                    val wt = recipe.weightMilliOf(i)
                    for (k in px.indices) accum[k] = Blend.blendPixel(recipe.blendMode, accum[k], px[k], wt)
                }
                // Exposure is applied once to the finished composite, not per frame.
                if (exposureMilli != 1000) for (k in accum.indices) accum[k] = Blend.applyExposure(accum[k], exposureMilli)
            }

            val full = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            full.setPixels(accum, 0, w, 0, 0, w, h)
            applyCrop(full, recipe.crop, opts.inSampleSize)
        }

    /**
     * Crop [full] to [crop] expressed in full-resolution coordinates under a decode downsample of [sampleSize],
     * so the rect can be applied to a downsampled bitmap. Any failure degrades to the uncropped frame (never null).
     */
    internal fun applyCrop(full: Bitmap, crop: Rect?, sampleSize: Int): Bitmap {
        if (crop == null) return full
        val s = maxOf(1, sampleSize)
        // Example: with s = 4, a crop left of 1000 maps to 250. Clamping keeps at least one pixel
        // in each direction, even for an empty or out-of-bounds rect.
        val l = (crop.left / s).coerceIn(0, full.width - 1)
        val t = (crop.top / s).coerceIn(0, full.height - 1)
        val r = (crop.right / s).coerceIn(l + 1, full.width)
        val b = (crop.bottom / s).coerceIn(t + 1, full.height)
        return try {
            // createBitmap can return the source itself when the rect covers all of it, so only a
            // new copy lets the source be recycled.
            Bitmap.createBitmap(full, l, t, r - l, b - t).also { if (it != full) full.recycle() }
        } catch (e: Throwable) {
            full  // never null — fall back to the uncropped frame
        }
    }
}
