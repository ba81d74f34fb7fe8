/*
 * STAND-IN: these Robolectric shadows stand in for the phone's camera pipeline (see StandInCamera)
 * and for YuvImage's native JPEG encoder, which Robolectric leaves as a no-op. They are registered
 * through src/test/resources/robolectric.properties.
 */
package com.torbenix.standin

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.TextureView
import java.awt.image.BufferedImage
import java.io.OutputStream
import java.nio.ByteBuffer
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers

/** A capture session whose repeating request streams frames and whose capture returns a still. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class StandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        StandInCamera.onRepeatingRequest(session, request)
        // Returns a fixed id 1 and never calls the callback, whereas a real session numbers each
        // sequence and reports its results.
        return 1
    }

    @Implementation
    override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        StandInCamera.onCapture(session, request, callback, handler)
        return 1
    }

    @Implementation
    override fun close() {
        StandInCamera.onSessionClosed(session)
        super.close()
    }

    companion object {
        @Resetter
        @JvmStatic
        fun reset() = StandInCamera.reset()
    }
}

/** An ImageReader image whose planes hold what the stand-in camera queued into its reader. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class StandInSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var image: Any

    @Implementation
    protected fun getPlanes(): Array<Image.Plane> {
        val reader = ReflectionHelpers.getField<ImageReader>(image, "this\$0")
        // Every image of a reader reads that reader's latest planes, so an image held open sees
        // later frames, unlike a real image with its own buffer.
        val planes = StandInCamera.planesOf(reader) ?: throw IllegalStateException("no image queued")
        return Array(planes.size) { StandInPlane(planes[it]) }
    }

    private class StandInPlane(private val data: StandInCamera.PlaneData) : Image.Plane() {
        private val buffer: ByteBuffer = data.buffer.duplicate()
        override fun getRowStride(): Int = data.rowStride
        override fun getPixelStride(): Int = data.pixelStride
        override fun getBuffer(): ByteBuffer = buffer
    }
}

/** The preview's TextureView gets its SurfaceTexture as soon as a listener waits for one. */
@Implements(TextureView::class)
class StandInTextureView : ShadowTextureView() {
    @RealObject private lateinit var view: TextureView

    @Implementation
    protected fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        ReflectionHelpers.setField(view, "mListener", listener)
        // The texture is set as soon as a listener is set, without waiting for the view to be
        // attached and drawn.
        if (listener != null && !view.isAvailable) view.setSurfaceTexture(SurfaceTexture(false))
    }
}

/** YuvImage.compressToJpeg that really encodes: NV21 -> RGB (BT.601 full range) -> JPEG. */
@Implements(YuvImage::class)
class StandInYuvImage {
    @RealObject private lateinit var image: YuvImage

    @Implementation
    protected fun compressToJpeg(rectangle: Rect, quality: Int, stream: OutputStream): Boolean {
        // Only NV21 is encoded here; the real YuvImage also handles YUY2.
        if (image.yuvFormat != ImageFormat.NV21) return false
        val data = image.yuvData
        val width = image.width
        val height = image.height
        val strides = image.strides ?: intArrayOf(width, width)
        val rect = Rect(rectangle).apply { if (!intersect(0, 0, width, height)) return false }
        val out = BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_INT_RGB)
        val chromaStart = strides[0] * height
        for (row in rect.top until rect.bottom) {
            for (col in rect.left until rect.right) {
                val y = data[row * strides[0] + col].toInt() and 0xFF
                val c = chromaStart + (row / 2) * strides[1] + (col and 1.inv())
                val v = (data[c].toInt() and 0xFF) - 128
                val u = (data[c + 1].toInt() and 0xFF) - 128
                val r = (y + 1.402 * v).toInt().coerceIn(0, 255)
                val g = (y - 0.344136 * u - 0.714136 * v).toInt().coerceIn(0, 255)
                val b = (y + 1.772 * u).toInt().coerceIn(0, 255)
                out.setRGB(col - rect.left, row - rect.top, (r shl 16) or (g shl 8) or b)
            }
        }
        val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = writer.defaultWriteParam.apply {
            compressionMode = ImageWriteParam.MODE_EXPLICIT
            compressionQuality = quality.coerceIn(0, 100) / 100f
        }
        MemoryCacheImageOutputStream(stream).use { ios ->
            writer.output = ios
            writer.write(null, IIOImage(out, null, null), params)
        }
        writer.dispose()
        return true
    }
}
