package com.torbenix.camera

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.Image
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Converts a YUV_420_888 [Image] into one contiguous NV21 byte array. Each of
 * the Y/U/V planes comes with its own buffer, row stride and pixel stride
 * (how far apart neighbouring samples sit inside a row, which varies by
 * device), so every sample is read through those strides.
 */
object Yuv {

    fun toNv21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        val ySize = width * height
        // NV21 stores V and U interleaved at quarter resolution, so chroma is half the luma size.
        // For 640x480, 307200 Y bytes plus 153600 VU bytes gives 460800.
        val uvSize = width * height / 2
        val nv21 = ByteArray(ySize + uvSize)

        val yPlane = image.planes[0]
        val yBuffer: ByteBuffer = yPlane.buffer
        val yRowStride = yPlane.rowStride
        val yPixelStride = yPlane.pixelStride

        // Copy Y plane, handling a potentially-padded row stride or pixel stride.
        var pos = 0
        // The bulk copy only works when rows are tightly packed. It reads from the buffer's
        // current position and advances it.
        if (yPixelStride == 1 && yRowStride == width) {
            yBuffer.get(nv21, 0, ySize)
            pos = ySize
        } else {
            for (row in 0 until height) {
                val yRowStart = row * yRowStride
                for (col in 0 until width) {
                    nv21[pos++] = yBuffer.get(yRowStart + col * yPixelStride)
                }
            }
        }

        val uPlane = image.planes[1]
        val vPlane = image.planes[2]

        val uBuffer: ByteBuffer = uPlane.buffer
        val vBuffer: ByteBuffer = vPlane.buffer

        val uvRowStride = uPlane.rowStride
        val uvPixelStride = uPlane.pixelStride

        // Interleave V and U per pixel — matches NV21's V-then-U order, where
        // the U/V plane pixel stride is typically 1 (planar) or 2 (semi-planar).
        val uvWidth = width / 2
        // Integer division, so an odd width or height drops the last chroma column or row.
        val uvHeight = height / 2
        for (row in 0 until uvHeight) {
            val uRowStart = row * uvRowStride
            // V is read with its own row and pixel stride, not U's, so planes with different
            // layouts still line up.
            val vRowStart = row * vPlane.rowStride
            for (col in 0 until uvWidth) {
                nv21[pos++] = vBuffer.get(vRowStart + col * vPlane.pixelStride) // V
                nv21[pos++] = uBuffer.get(uRowStart + col * uvPixelStride)      // U
            }
        }

        return nv21
    }

    /** Encodes an NV21 frame to JPEG bytes. */
    fun nv21ToJpeg(nv21: ByteArray, width: Int, height: Int, quality: Int = 90): ByteArray {
        val yuvImage = YuvImage(nv21, ImageFormat.NV21, width, height, null)
        val out = ByteArrayOutputStream()
        // The rectangle covers the whole frame. width and height must match those used to build
        // the NV21 array.
        yuvImage.compressToJpeg(Rect(0, 0, width, height), quality, out)
        return out.toByteArray()
    }
}
