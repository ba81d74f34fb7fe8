/*
 * STAND-IN: this file stands in for the phone's camera under Robolectric, which has no camera
 * device. It registers cameras with Robolectric's camera shadows and, while CameraController's (or
 * BackgroundMonitor's) session runs, delivers what a camera delivers: analysis frames whose
 * brightness the caller sets, and for a still capture the JPEG and RAW images plus a
 * TotalCaptureResult. The app's camera code runs unchanged on top of it.
 */
package com.torbenix.standin

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.ImageReader
import android.media.MediaFormat
import android.os.Handler
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.util.SizeF
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.Deflater
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCaptureResult
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTotalCaptureResult
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

/** The stand-in camera device: a rear camera (manual sensor, RAW) and a front one. */
object StandInCamera {

    const val REAR_ID = "0"
    const val FRONT_ID = "1"

    /** ISO and exposure a camera in auto exposure settles on for a dark sky. */
    const val AUTO_ISO = 400
    /**
     * Reported for every auto-exposure capture whatever luma is, unlike a real camera, whose auto
     * values follow the scene.
     */
    const val AUTO_EXPOSURE_NS = 33_333_333L

    /** Largest analysis frame the video encoder stand-in takes (1280x720 NV21). */
    private const val MAX_ENCODER_FRAME = 1280 * 720 * 3 / 2

    /** Scene brightness (0..255) of every frame the camera delivers from now on. */
    @Volatile var luma: Int = 40

    /** Milliseconds between analysis frames (about 30 fps). */
    @Volatile var frameIntervalMs: Long = 33

    private val characteristics = ConcurrentHashMap<String, CameraCharacteristics>()
    /** Analysis (YUV) readers of each session's repeating request. */
    private val repeating = ConcurrentHashMap<CameraCaptureSession, List<ImageReader>>()
    /** What each reader's next image holds. */
    private val content = Collections.synchronizedMap(WeakHashMap<ImageReader, Array<PlaneData>>())
    @Volatile private var pump: Thread? = null

    class PlaneData(val buffer: ByteBuffer, val pixelStride: Int, val rowStride: Int)

    /** Registers the cameras and the video encoder; call before the app starts. */
    fun install(context: Context) {
        val manager = context.getSystemService(CameraManager::class.java)
        val rear = camera(
            facing = CameraCharacteristics.LENS_FACING_BACK, orientation = 90, focal = 4.38f, aperture = 1.8f,
            physical = SizeF(6.4f, 4.8f), manual = true,
            yuv = listOf(Size(3840, 2160), Size(640, 480), Size(320, 240)), still = Size(1280, 960),
            preview = listOf(Size(1920, 1080), Size(1280, 720)),
        )
        val front = camera(
            facing = CameraCharacteristics.LENS_FACING_FRONT, orientation = 270, focal = 2.2f, aperture = 2.2f,
            physical = SizeF(3.6f, 2.7f), manual = false,
            yuv = listOf(Size(1280, 720), Size(640, 480)), still = Size(1280, 720),
            preview = listOf(Size(1280, 720)),
        )
        characteristics[REAR_ID] = rear
        characteristics[FRONT_ID] = front
        shadowOf(manager).addCamera(REAR_ID, rear)
        shadowOf(manager).addCamera(FRONT_ID, front)
        /**
         * Video encoded as AVC comes out as one deflate stream per frame, not H.264 data, so a
         * clip can be inflated back to its raw frames.
         */
        ShadowMediaCodec.addEncoder(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            ShadowMediaCodec.CodecConfig(MAX_ENCODER_FRAME, MAX_ENCODER_FRAME + 1024, DeflateEncoder),
        )
    }

    /** Stops the frame pump and forgets all sessions (between runs). */
    fun reset() {
        repeating.clear()
        content.clear()
        pump?.interrupt()
        pump = null
        luma = 40
        frameIntervalMs = 33
    }

    private fun camera(
        facing: Int, orientation: Int, focal: Float, aperture: Float, physical: SizeF, manual: Boolean,
        yuv: List<Size>, still: Size, preview: List<Size>,
    ): CameraCharacteristics {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = shadowOf(cc)
        val caps = mutableListOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
        if (manual) {
            caps += CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR
            caps += CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW
            caps += CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING
        }
        s.set(CameraCharacteristics.LENS_FACING, facing)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        s.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, caps.toIntArray())
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
        s.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(aperture))
        s.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, physical)
        s.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, Size(4032, 3024))
        s.set(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE, CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME)
        s.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_OFF, CameraMetadata.CONTROL_AE_MODE_ON))
        s.set(
            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
            arrayOf(Range(15, 30), Range(30, 30), Range(30, 60)),
        )
        if (manual) {
            s.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(50, 3200))
            s.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 30_000_000_000L))
            s.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            s.set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED)
        }
        val map = StreamConfigurationMapBuilder.newBuilder()
        yuv.forEach { map.addOutputSize(ImageFormat.YUV_420_888, it) }
        // JPEG goes in as its internal code (HAL_PIXEL_FORMAT_BLOB).
        map.addOutputSize(0x21, still)
        if (manual) map.addOutputSize(ImageFormat.RAW_SENSOR, still)
        preview.forEach { map.addOutputSize(it) }
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        return cc
    }

    // ---- Session side (called from StandInCaptureSession) ----

    internal fun onRepeatingRequest(session: CameraCaptureSession, request: CaptureRequest) {
        // Only YUV readers get streamed frames, paced by frameIntervalMs whatever fps range the
        // request asks for.
        repeating[session] = request.targets.mapNotNull(::readerOf).filter { it.imageFormat == ImageFormat.YUV_420_888 }
        startPump()
    }

    internal fun onSessionClosed(session: CameraCaptureSession) {
        repeating.remove(session)
    }

    internal fun onCapture(
        session: CameraCaptureSession,
        request: CaptureRequest,
        callback: CameraCaptureSession.CaptureCallback?,
        handler: Handler?,
    ) {
        for (reader in request.targets.mapNotNull(::readerOf)) {
            when (reader.imageFormat) {
                ImageFormat.JPEG -> deliver(reader, arrayOf(PlaneData(ByteBuffer.wrap(jpeg(reader.width, reader.height)), 0, 0)))
                ImageFormat.RAW_SENSOR -> deliver(reader, raw(reader.width, reader.height))
            }
        }
        if (callback == null) return
        // Only onCaptureCompleted is delivered; onCaptureStarted and partial results never come,
        // unlike on a real session.
        val cameraId = ReflectionHelpers.getField<CameraDeviceImpl>(session, "mDeviceImpl").id
        val result = captureResult(characteristics[cameraId], request)
        val done = Runnable { callback.onCaptureCompleted(session, request, result) }
        if (handler != null) handler.post(done) else done.run()
    }

    /** What a camera reports for [request]: the manual values it was given, or its auto exposure. */
    private fun captureResult(cc: CameraCharacteristics?, request: CaptureRequest): TotalCaptureResult {
        val result = ShadowTotalCaptureResult.newTotalCaptureResult()
        val r = Shadow.extract<ShadowCaptureResult>(result)
        val manual = request.get(CaptureRequest.CONTROL_AE_MODE) == CaptureRequest.CONTROL_AE_MODE_OFF
        r.set(CaptureResult.SENSOR_SENSITIVITY, if (manual) request.get(CaptureRequest.SENSOR_SENSITIVITY) ?: AUTO_ISO else AUTO_ISO)
        r.set(CaptureResult.SENSOR_EXPOSURE_TIME, if (manual) request.get(CaptureRequest.SENSOR_EXPOSURE_TIME) ?: AUTO_EXPOSURE_NS else AUTO_EXPOSURE_NS)
        r.set(CaptureResult.SENSOR_TIMESTAMP, SystemClock.elapsedRealtimeNanos())
        r.set(CaptureResult.LENS_FOCUS_DISTANCE, request.get(CaptureRequest.LENS_FOCUS_DISTANCE) ?: 0f)
        cc?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES)?.firstOrNull()?.let { r.set(CaptureResult.LENS_APERTURE, it) }
        cc?.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull()?.let { r.set(CaptureResult.LENS_FOCAL_LENGTH, it) }
        val aeLocked = request.get(CaptureRequest.CONTROL_AE_LOCK) == true
        // AE and AWB report converged or locked at once, never a searching state.
        r.set(CaptureResult.CONTROL_AE_STATE, if (aeLocked) CaptureResult.CONTROL_AE_STATE_LOCKED else CaptureResult.CONTROL_AE_STATE_CONVERGED)
        val awbLocked = request.get(CaptureRequest.CONTROL_AWB_LOCK) == true
        r.set(CaptureResult.CONTROL_AWB_STATE, if (awbLocked) CaptureResult.CONTROL_AWB_STATE_LOCKED else CaptureResult.CONTROL_AWB_STATE_CONVERGED)
        return result
    }

    // ---- Image side (called from StandInSurfaceImage) ----

    internal fun planesOf(reader: ImageReader): Array<PlaneData>? = content[reader]

    // ---- Frames ----

    private fun startPump() {
        if (pump != null) return
        synchronized(this) {
            if (pump != null) return
            pump = Thread({
                try {
                    while (!Thread.currentThread().isInterrupted) {
                        val readers = repeating.values.flatten()
                        if (readers.isNotEmpty()) {
                            val level = luma
                            // Every frame is one flat brightness with neutral chroma, so the scene
                            // has no detail.
                            readers.forEach { deliver(it, yuv(it.width, it.height, level)) }
                        }
                        Thread.sleep(frameIntervalMs)
                    }
                } catch (_: InterruptedException) {
                }
            }, "StandInCameraFrames").apply { isDaemon = true; start() }
        }
    }

    /** Hands [planes] to [reader] the way the camera HAL queues a buffer into its surface. */
    private fun deliver(reader: ImageReader, planes: Array<PlaneData>) {
        content[reader] = planes
        runCatching {
            val surface: Surface = reader.surface
            // The empty canvas only signals the reader that a frame is ready; the image's planes
            // come from content, not from the surface's buffer.
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
    }

    private fun readerOf(surface: Surface): ImageReader? {
        if (!surface.javaClass.name.endsWith("\$FakeSurface")) return null
        val shadowReader = ReflectionHelpers.getField<Any>(surface, "this\$0")
        return ReflectionHelpers.getField<ImageReader>(shadowReader, "imageReader")
    }

    private var lastYuv: Triple<Int, Int, Int>? = null
    private var lastYuvPlanes: Array<PlaneData>? = null

    /** A uniform YUV_420_888 frame: packed Y, then interleaved VU chroma (pixel stride 2) as most phones give. */
    @Synchronized
    private fun yuv(width: Int, height: Int, level: Int): Array<PlaneData> {
        val key = Triple(width, height, level)
        // The same plane arrays are handed out again while size and luma stay the same, so frames
        // share one buffer instead of each getting a fresh one.
        lastYuvPlanes?.takeIf { lastYuv == key }?.let { return it }
        val y = ByteArray(width * height) { level.toByte() }
        val vu = ByteArray(width * height / 2) { 128.toByte() }
        val planes = arrayOf(
            PlaneData(ByteBuffer.wrap(y), 1, width),
            PlaneData(ByteBuffer.wrap(vu, 1, vu.size - 1).slice(), 2, width),
            PlaneData(ByteBuffer.wrap(vu, 0, vu.size - 1).slice(), 2, width),
        )
        lastYuv = key
        lastYuvPlanes = planes
        return planes
    }

    /** The scene as a JPEG still. */
    private fun jpeg(width: Int, height: Int): ByteArray {
        val img = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        val v = luma.coerceIn(0, 255)
        val rgb = (v shl 16) or (v shl 8) or v
        // A flat grey still at luma; a real still shows the scene.
        for (row in 0 until height) for (col in 0 until width) img.setRGB(col, row, rgb)
        val out = ByteArrayOutputStream()
        ImageIO.write(img, "jpg", out)
        return out.toByteArray()
    }

    /** The scene as 16-bit RAW_SENSOR samples (10-bit values). */
    private fun raw(width: Int, height: Int): Array<PlaneData> {
        val buf = ByteBuffer.allocate(width * height * 2)
        // Flat samples of luma times 4 (40 gives 160), with no colour filter mosaic as a real
        // sensor gives.
        val sample = (luma.coerceIn(0, 255) * 4).toShort()
        while (buf.hasRemaining()) buf.putShort(sample)
        buf.flip()
        return arrayOf(PlaneData(buf, 2, width * 2))
    }

    /** Video encoder stand-in: each frame becomes one compressed sample (a deflate stream). */
    private object DeflateEncoder : ShadowMediaCodec.CodecConfig.Codec {
        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            val frame = ByteArray(input.remaining())
            input.get(frame)
            val deflater = Deflater(Deflater.BEST_SPEED)
            deflater.setInput(frame)
            deflater.finish()
            val out = ByteArray(output.remaining())
            val n = deflater.deflate(out)
            deflater.end()
            output.put(out, 0, n)
        }
    }
}
