package com.torbenix.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.location.Location
import android.media.ExifInterface
import android.media.Image
import android.media.ImageReader
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import android.view.TextureView

import com.torbenix.core.ThLog
import com.torbenix.domain.AppliedExposure
import com.torbenix.domain.CameraDescriptor
import com.torbenix.domain.CaptureFormat
import com.torbenix.domain.CompressedFormat
import com.torbenix.domain.ManualExposure
import com.torbenix.domain.WbMode
import com.torbenix.domain.clampFocus
import com.torbenix.domain.clampIso
import com.torbenix.domain.clampShutterNs
import com.torbenix.settings.EventResolution
import com.torbenix.settings.PreviewFraming
import com.torbenix.storage.ExifData
import com.torbenix.storage.MediaStoreSaver

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Owns the camera2 lifecycle for a [CameraDescriptor]: opens the logical camera, runs one repeating
 * preview request, rebuilds the session when a descriptor switch lands, and forwards [AnalysisFrame]s
 * to [analyzer].
 *
 * All camera2 work runs on its own [HandlerThread]; still files are written on a save executor.
 */
class CameraController(
    private val context: Context,
    initialDescriptor: CameraDescriptor,
    private val displayRotationProvider: () -> Int,
    /** Receives decoded analysis frames; runs on the analysis thread. Null = preview only. */
    private val analyzer: ((AnalysisFrame) -> Unit)? = null,
    /** Returns the current phone location for EXIF/DNG GPS; may return null. */
    private val locationProvider: (() -> android.location.Location?)? = null,
) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    private var descriptor: CameraDescriptor = initialDescriptor
    private lateinit var characteristics: CameraCharacteristics
    /** Characteristics of the SENSOR we capture from (the physical sub-camera for merged logicals). */
    private lateinit var sensorCharacteristics: CameraCharacteristics
    private var sensorOrientation: Int = 0

    init {
        characteristics = cameraManager.getCameraCharacteristics(descriptor.logicalId)
        // Falls back to the logical characteristics when the physical id is absent or its lookup
        // throws.
        sensorCharacteristics = descriptor.physicalId?.let {
            runCatching { cameraManager.getCameraCharacteristics(it) }.getOrNull()
        } ?: characteristics
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    }

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var previewSize: Size = Size(1920, 1080)
    private var previewSurface: Surface? = null
    private var analysisReader: ImageReader? = null
    private var jpegReader: ImageReader? = null
    /** RAW_SENSOR reader (DNG); present only when the current still session includes RAW. */
    private var rawReader: ImageReader? = null
    private var includeRawThisSession = false
    private var rawConfigFailed = false

    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var analysisThread: HandlerThread? = null
    private var analysisHandler: Handler? = null
    private var saveExecutor: ExecutorService? = null

    @Volatile private var manual: ManualExposure = ManualExposure()
    @Volatile private var captureFormat: CaptureFormat = CaptureFormat.JPEG
    @Volatile private var exposureLocked: Boolean = false
    @Volatile private var framing: PreviewFraming = PreviewFraming.ORIGINAL
    @Volatile private var analysisTarget: EventResolution = EventResolution.DEFAULT
    /** Requested preview fps for hunt mode (0 = unset → leave AE range default). */
    @Volatile private var targetFps: Int = 0

    /** True for still-capture mode; false for hunt (repeating preview + analysis stream). */
    @Volatile private var stillMode: Boolean = false

    // One in-flight still capture at a time.
    private var capInFlight = false
    private var capCollecting = false
    private var capResult: TotalCaptureResult? = null
    private var capJpeg: ByteArray? = null
    private var capRaw: Image? = null
    private var capExpectRaw = false
    private var capRawFailed = false
    /** Bumped by each capture, so a save that finishes late cannot clear a newer capture's flag. */
    private var capGeneration = 0

    /** Set by [stop]; suppresses callbacks and reopen attempts after teardown. */
    @Volatile private var closed: Boolean = false

    /** Invoked when the camera is lost unexpectedly (a reopen is then attempted). */
    var onDisconnected: (() -> Unit)? = null

    /** Invoked when a reopened camera has its session configured again. */
    var onReconnected: (() -> Unit)? = null

    /** Reports fatal camera errors. */
    var onError: ((String) -> Unit)? = null

    /** Reports the device's fastest supported preview fps (hunt mode) for the fps UI. */
    var onMaxFps: ((Int) -> Unit)? = null

    /** Reports the exposure actually applied to a still capture for the on-screen readout. */
    var onAppliedExposure: ((AppliedExposure) -> Unit)? = null

    /** Completion callback for a still save (Uri of the compressed file or null; whether a DNG was written). */
    var onStillSaved: ((android.net.Uri?, Boolean) -> Unit)? = null
    /** Reports a capture attempt that could not be issued/completed so the UI can clear its flash. */
    var onCaptureError: ((String) -> Unit)? = null

    /**
     * With 800 ms between tries, reopen waits up to about 4.8 s for the surface.
     */
    private val MAX_REOPEN_ATTEMPTS = 6
    private val MAX_CAPTURE_WAIT_TICKS = 20   // ~3s of 150ms re-queues before giving up
    /**
     * Retries of transient open errors, 350 ms apart.
     */
    private val MAX_OPEN_RETRIES = 4

    /** Retries openCamera when the camera is temporarily in use. */
    private var openRetries = 0

    /** True while an openCamera call is in flight (guards against overlapping opens). */
    @Volatile private var opening = false

    /**
     * Pending descriptor switch, serviced once the camera is idle. Latest writer wins, so rapid
     * switches coalesce instead of queuing serial open attempts.
     */
    private var pendingDescriptor: CameraDescriptor? = null

    private var reopenInFlight = false
    private var wasReopen = false
    private var textureView: TextureView? = null

    fun start(view: AutoFitTextureView) {
        textureView = view
        startThreads()
        view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                openWith(st, w, h)
            }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
                configureTransform(w, h)
            }
            // Returning true lets the TextureView release the SurfaceTexture itself.
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        // A surface that already exists does not trigger onSurfaceTextureAvailable, so the camera
        // is opened directly.
        if (view.isAvailable) {
            openWith(view.surfaceTexture!!, view.width, view.height)
        }
    }

    fun setPreviewFraming(mode: PreviewFraming) {
        if (framing == mode) return
        framing = mode
        val view = textureView as? AutoFitTextureView ?: return
        view.post {
            applyFramingToView(view)
            // Posted a second time so the transform uses the size the view has after the new
            // aspect has been laid out.
            view.post { configureTransform(view.width, view.height) }
        }
    }

    private fun applyFramingToView(v: AutoFitTextureView) {
        when (framing) {
            PreviewFraming.ORIGINAL -> {
                v.setFillParent(false)
                val (aw, ah) = if (isDimensionSwapped()) previewSize.height to previewSize.width
                else previewSize.width to previewSize.height
                v.setAspectRatio(aw, ah)
            }
            PreviewFraming.FULL_SCREEN -> {
                v.setFillParent(true)
            }
            PreviewFraming.RATIO_3_4 -> {
                v.setFillParent(false)
                applyBoxRatio(v, 3, 4)
            }
            PreviewFraming.RATIO_9_16 -> {
                v.setFillParent(false)
                applyBoxRatio(v, 9, 16)
            }
        }
    }

    /**
     * Requests a w:h box, swapped to h:w when the display is rotated a quarter turn, since
     * AutoFitTextureView's aspect is width:height of the laid-out view.
     */
    private fun applyBoxRatio(v: AutoFitTextureView, w: Int, h: Int) {
        val rot = displayRotationProvider()
        val portrait = rot == Surface.ROTATION_90 || rot == Surface.ROTATION_270
        if (portrait) v.setAspectRatio(h, w) else v.setAspectRatio(w, h)
    }

    fun stop() {
        // Set first so callbacks already queued on the camera thread return early instead of
        // reopening.
        closed = true
        opening = false
        pendingDescriptor = null
        // Runs before stopThreads, while the handler still exists to cancel the watchdog.
        abortPendingCapture(null)
        runCatching { session?.close() }
        session = null
        runCatching { device?.close() }
        device = null
        runCatching { analysisReader?.close() }
        analysisReader = null
        runCatching { jpegReader?.close() }
        jpegReader = null
        runCatching { rawReader?.close() }
        rawReader = null
        runCatching { previewSurface?.release() }
        previewSurface = null
        stopThreads()
    }

    fun setExposureLocked(locked: Boolean) {
        exposureLocked = locked
        handler?.post { applyRepeatingRequest() }
    }

    /**
     * True when manual sensor control is available or the device lists any AE mode.
     */
    fun supportsStableExposure(): Boolean =
        descriptor.capabilities.manualSensor ||
            (characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES)?.isNotEmpty() == true)

    fun supportsManualCapture(): Boolean = descriptor.capabilities.manualSensor

    /** Whether the active descriptor offers RAW and no RAW session failed to configure. */
    fun supportsRaw(): Boolean = descriptor.capabilities.rawSupported && !rawConfigFailed

    fun setManualExposure(m: ManualExposure) {
        manual = m
        handler?.post { applyRepeatingRequest() }
    }

    /** Updates the preview-analysis stream size. Rebuilds the session if not in still mode. */
    fun setEventResolution(res: EventResolution) {
        // Before start the value is only stored and used when the first session is built.
        val h = handler ?: run { analysisTarget = res; return }
        h.post {
            if (analysisTarget == res) return@post
            analysisTarget = res
            // Still sessions have no analysis stream, so only hunt mode rebuilds.
            if (!stillMode) { abortPendingCapture(null); rebuildSession() }
        }
    }

    /** Sets hunt preview fps (0 = no pin). Reapplies the repeating request; no session rebuild. */
    fun setTargetFps(fps: Int) {
        val h = handler ?: run { targetFps = fps; return }
        h.post {
            if (targetFps == fps) return@post
            targetFps = fps
            applyRepeatingRequest()
        }
    }

    /** Sets the still-capture format. Rebuilds the session when RAW capability toggles. */
    fun setCaptureFormat(format: CaptureFormat) {
        val h = handler ?: run { captureFormat = format; return }
        h.post {
            // Only a RAW change needs a rebuild; the JPEG reader is always present, and PNG is
            // produced from the JPEG at save time.
            val rawToggled = format.raw != captureFormat.raw
            captureFormat = format
            if (stillMode && rawToggled) {
                // New user intent: retry RAW even if a previous config for it failed.
                rawConfigFailed = false
                abortPendingCapture(null); rebuildSession()
            }
        }
    }

    /** Switches between still-capture mode (JPEG reader) and hunt mode (analysis reader). */
    fun setStillMode(enabled: Boolean) {
        handler?.post {
            if (stillMode == enabled) return@post
            abortPendingCapture(null)
            stillMode = enabled
            // New mode → an earlier RAW configure failure must not block us.
            rawConfigFailed = false
            rebuildSession()
        }
    }

    // ---- Still capture ----

    fun captureStill() { handler?.post { attemptCapture(0) } }

    private fun attemptCapture(attempt: Int) {
        if (closed) return
        if (!stillMode) { onCaptureError?.invoke("not in capture mode"); return }
        if (capInFlight) { onCaptureError?.invoke("capture busy"); return }
        if (device != null && session != null && jpegReader != null) {
            performStillCapture()
        } else if (attempt < MAX_CAPTURE_WAIT_TICKS) {
            // Waits for a session that is still being built, e.g. right after a mode switch,
            // instead of failing at once.
            handler?.postDelayed({ attemptCapture(attempt + 1) }, 150L)
        } else {
            onCaptureError?.invoke("camera not ready")
        }
    }

    // ---- Open ----

    private fun openWith(st: SurfaceTexture, viewW: Int, viewH: Int) {
        previewSize = choosePreviewSize(viewW, viewH)
        val tv = textureView
        // Switch, reopen and open retry call this on the camera thread; the view is changed on its
        // own thread.
        tv?.post {
            (tv as? AutoFitTextureView)?.let { applyFramingToView(it) }
            configureTransform(tv.width, tv.height)
        }
        st.setDefaultBufferSize(previewSize.width, previewSize.height)
        // Cleared in every StateCallback path and when openCamera throws.
        opening = true
        try {
            // logicalId opens the multi-camera and lets the device merge its physical sensors.
            cameraManager.openCamera(descriptor.logicalId, stateCallback, handler)
        } catch (e: Exception) {
            opening = false
            fail("Could not open camera: ${e.message}")
        }
    }

    private fun scheduleReopen() {
        if (closed || reopenInFlight) return
        reopenInFlight = true
        attemptReopen(0)
    }

    private fun attemptReopen(attempt: Int) {
        handler?.postDelayed({
            // Another path has already reopened the camera, or the controller was stopped.
            if (closed || device != null) { reopenInFlight = false; return@postDelayed }
            val tv = textureView
            // Reopen needs a live preview surface; without one it polls again.
            if (tv != null && tv.isAvailable && tv.surfaceTexture != null) {
                reopenInFlight = false
                wasReopen = true
                ThLog.i("reopening camera after disconnect (attempt ${attempt + 1})")
                openWith(tv.surfaceTexture!!, tv.width, tv.height)
            } else if (attempt + 1 < MAX_REOPEN_ATTEMPTS) {
                attemptReopen(attempt + 1)
            } else {
                reopenInFlight = false
                ThLog.w("reopen gave up: surface unavailable after $MAX_REOPEN_ATTEMPTS attempts")
            }
        }, 800L)
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            opening = false
            if (closed) { camera.close(); return }
            // A switch arrived while this open was running; closing leads to onClosed, which opens
            // the pending descriptor.
            if (pendingDescriptor != null) { camera.close(); return }
            device = camera
            openRetries = 0
            createSession()
        }

        /** Opens the pending descriptor once a switch has closed the previous camera. */
        override fun onClosed(camera: CameraDevice) {
            if (closed) return
            if (pendingDescriptor != null) openPending()
        }

        override fun onDisconnected(camera: CameraDevice) {
            opening = false
            camera.close(); device = null
            runCatching { session?.close() }; session = null
            abortPendingCapture("camera disconnected")
            if (closed) return
            // A descriptor switch closes the main camera; that is expected — open the pending one.
            if (pendingDescriptor != null) { openPending(); return }
            // Real loss of the camera.
            onDisconnected?.invoke()
            scheduleReopen()
        }

        override fun onError(camera: CameraDevice, error: Int) {
            opening = false
            camera.close(); device = null
            if (closed) return
            // A pending switch takes priority over error handling.
            if (pendingDescriptor != null) { openPending(); return }
            // Only camera-in-use and max-cameras-in-use are retried; other errors are reported.
            val transient = error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
            if (!transient || openRetries >= MAX_OPEN_RETRIES) {
                abortPendingCapture("camera error")
                fail("Camera error $error")
                return
            }
            // openRetries is reset in onOpened and openPending, so the limit of 4 counts failures
            // in a row for one open.
            openRetries++
            handler?.postDelayed({
                val tv = textureView ?: return@postDelayed
                // Skips the retry if another open is running or a camera is already held.
                if (!closed && device == null && !opening && tv.isAvailable && tv.surfaceTexture != null) {
                    openWith(tv.surfaceTexture!!, tv.width, tv.height)
                }
            }, 350L)
        }
    }

    // ---- Session ----

    private fun createSession() {
        if (closed) return
        val st = textureView?.surfaceTexture ?: return
        // Set again here because createSession also runs from rebuildSession without going through
        // openWith.
        st.setDefaultBufferSize(previewSize.width, previewSize.height)
        // The old Surface is released before a new one wraps the same SurfaceTexture.
        runCatching { previewSurface?.release() }
        val surface = Surface(st)
        previewSurface = surface
        val dev = device ?: return

        // All readers are closed and rebuilt, so each session only holds the streams of the
        // current mode.
        runCatching { analysisReader?.close() }
        analysisReader = null
        runCatching { jpegReader?.close() }
        jpegReader = null
        runCatching { rawReader?.close() }
        rawReader = null

        val surfaces = mutableListOf(surface)
        if (stillMode) {
            buildStillReaders(surfaces)
        } else if (analyzer != null) {
            val size = chooseAnalysisSize()
            reportMaxFps(size)
            // Three buffers with acquireLatestImage mean a slow analyzer skips to the newest frame
            // instead of working through a backlog.
            val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3)
            reader.setOnImageAvailableListener({ r ->
                val img = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
                try {
                    analyzer.invoke(AnalysisFrame(System.currentTimeMillis(), Yuv.toNv21(img), img.width, img.height))
                } catch (t: Throwable) {
                    ThLog.w("analysis frame error: ${t.message}")
                } finally {
                    // Must close every image, even when the analyzer throws, or the reader stops
                    // delivering after three frames.
                    img.close()
                }
            }, analysisHandler)
            analysisReader = reader
            surfaces.add(reader.surface)
        }

        try {
            val cb = object : CameraCaptureSession.StateCallback() {
                override fun onConfigured(s: CameraCaptureSession) {
                    if (closed) return
                    session = s
                    applyRepeatingRequest()
                    textureView?.let { tv -> tv.post { configureTransform(tv.width, tv.height) } }
                    // Only a session reached through attemptReopen reports a reconnect, and only
                    // once.
                    if (wasReopen) {
                        wasReopen = false
                        onReconnected?.invoke()
                    }
                }
                override fun onConfigureFailed(s: CameraCaptureSession) =
                    handleConfigureFailed("Preview configuration failed")
            }
            // OutputConfiguration.setPhysicalCameraId and SessionConfiguration need API 28; below
            // that, or with no physical id, the plain logical session is used.
            if (descriptor.physicalId != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val configs = surfaces.map { OutputConfiguration(it).apply { setPhysicalCameraId(descriptor.physicalId) } }
                // Posts session callbacks to the camera handler so they run on the same thread as
                // the rest of the state.
                val exec = Executor { r -> handler?.post(r) }
                dev.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configs, exec, cb))
            } else {
                @Suppress("DEPRECATION") dev.createCaptureSession(surfaces, cb, handler)
            }
        } catch (e: Exception) {
            handleConfigureFailed("Preview session error: ${e.message}")
        }
    }

    /** Adds the JPEG reader and, when supported, the RAW_SENSOR reader to [surfaces]. */
    private fun buildStillReaders(surfaces: MutableList<Surface>) {
        val map = sensorCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val jpegSize = map?.getOutputSizes(ImageFormat.JPEG)
            ?.maxByOrNull { it.width.toLong() * it.height } ?: Size(previewSize.width, previewSize.height)
        val jr = ImageReader.newInstance(jpegSize.width, jpegSize.height, ImageFormat.JPEG, 1)
        jr.setOnImageAvailableListener({ r -> onJpegAvailable(r) }, handler)
        jpegReader = jr
        surfaces.add(jr.surface)

        // RAW is added only when the descriptor supports it, the format asks for it, and no
        // earlier RAW session failed to configure in this mode.
        includeRawThisSession = descriptor.capabilities.rawSupported && captureFormat.raw && !rawConfigFailed
        if (includeRawThisSession) {
            // Use the SENSOR map (physical sub-camera) — RAW may differ from the logical camera's.
            val rawSize = map?.getOutputSizes(ImageFormat.RAW_SENSOR)
                ?.maxByOrNull { it.width.toLong() * it.height }
            if (rawSize != null) {
                val rr = ImageReader.newInstance(rawSize.width, rawSize.height, ImageFormat.RAW_SENSOR, 1)
                rr.setOnImageAvailableListener({ r -> onRawAvailable(r) }, handler)
                rawReader = rr
                surfaces.add(rr.surface)
            } else {
                includeRawThisSession = false
            }
        }
    }

    /**
     * Configure-failure recovery: a still session that included a RAW stream is retried JPEG-only
     * (with [rawConfigFailed] set); any other failure is reported via [fail].
     */
    private fun handleConfigureFailed(msg: String) {
        if (closed) return
        if (stillMode && includeRawThisSession) {
            ThLog.w("still session with RAW failed to configure; retrying JPEG-only")
            // Set before the rebuild so the retry builds a JPEG-only session; if that also fails,
            // includeRawThisSession is false and the error goes to fail, so there is at most one
            // retry.
            rawConfigFailed = true
            includeRawThisSession = false
            rebuildSession()
        } else {
            fail(msg)
        }
    }

    /** Tears down the current session and builds a fresh one (descriptor/mode/size changed). */
    private fun rebuildSession() {
        runCatching { session?.close() }; session = null
        createSession()
    }

    // ---- Repeating request ----

    private fun applyRepeatingRequest() {
        if (closed) return
        val dev = device ?: return
        val s = session ?: return
        val surface = previewSurface ?: return
        try {
            val builder = dev.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
            builder.addTarget(surface)
            analysisReader?.surface?.let { builder.addTarget(it) }
            applyExposureKeys(builder)
            applyFpsRange(builder)
            s.setRepeatingRequest(builder.build(), null, handler)
        } catch (e: Exception) {
            ThLog.w("repeating request failed: ${e.message}")
        }
    }

    /** Pins the AE target fps range to [targetFps] when set (best-effort matching). */
    private fun applyFpsRange(b: CaptureRequest.Builder) {
        // 0 or below leaves the template's default AE range.
        if (targetFps <= 0) return
        val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return
        // Order: a fixed [t,t] range, then the narrowest range ending at t, then the range whose
        // upper end is nearest t. Example t=30 with [15,30] and [30,30] gives [30,30]; with [7,30]
        // and [15,30] gives [15,30].
        val chosen = ranges.firstOrNull { it.lower == targetFps && it.upper == targetFps }
            ?: ranges.filter { it.upper == targetFps }.minByOrNull { it.upper - it.lower }
            ?: ranges.minByOrNull { kotlin.math.abs(it.upper - targetFps) }
        if (chosen != null) b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, chosen)
    }

    private fun applyExposureKeys(b: CaptureRequest.Builder) {
        val caps = descriptor.capabilities
        val effectiveIso = manual.iso
        val effectiveShutter = manual.shutterNs
        // Manual exposure needs all of: enabled, manual-sensor capability and both ISO and shutter
        // set; otherwise AE runs with the lock flag.
        if (manual.enabled && caps.manualSensor && effectiveIso != null && effectiveShutter != null) {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_OFF)
            b.set(CaptureRequest.SENSOR_SENSITIVITY, clampIso(effectiveIso, caps))
            b.set(CaptureRequest.SENSOR_EXPOSURE_TIME, clampShutterNs(effectiveShutter, caps))
        } else {
            b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
            b.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked)
        }
        val effectiveFocus = manual.focusDistance
        if (manual.enabled && caps.supportsManualFocus && effectiveFocus != null) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_OFF)
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, clampFocus(effectiveFocus, caps))
        } else {
            b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
        }
        // White balance is locked in manual LOCK mode and also whenever exposure is locked.
        val wbLocked = (manual.enabled && manual.wbMode == WbMode.LOCK) || exposureLocked
        b.set(CaptureRequest.CONTROL_AWB_LOCK, wbLocked)
        // Flash is forced off for preview and stills alike.
        b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
    }

    /** Issues the JPEG capture request. The JPEG + CaptureResult arrive via callbacks below. */
    private fun performStillCapture() {
        val dev = device ?: run { capInFlight = false; onCaptureError?.invoke("camera not ready"); return }
        val s = session ?: run { capInFlight = false; onCaptureError?.invoke("session not ready"); return }
        val jr = jpegReader ?: run { capInFlight = false; onCaptureError?.invoke("capture unavailable"); return }

        capInFlight = true
        capCollecting = true
        capGeneration++
        capResult = null; capJpeg = null; capRawFailed = false
        // A leftover RAW image from an earlier capture is closed first to return its buffer to the
        // reader.
        runCatching { capRaw?.close() }; capRaw = null
        // Decided at request time, so a session rebuilt mid-capture cannot change what this
        // capture waits for.
        capExpectRaw = includeRawThisSession && rawReader != null
        try {
            val builder = dev.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            builder.addTarget(jr.surface)
            if (capExpectRaw) rawReader?.surface?.let { builder.addTarget(it) }
            applyExposureKeys(builder)
            builder.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation())
            s.capture(builder.build(), stillCaptureCallback, handler)
            // Watchdog: a capture that never completes must not wedge the shutter forever.
            handler?.postDelayed(captureWatchdog, 6000L)
        } catch (e: Exception) {
            abortPendingCapture("capture failed: ${e.message}")
        }
    }

    private val captureWatchdog = Runnable {
        if (capInFlight || capCollecting) {
            ThLog.w("still capture timed out; aborting")
            abortPendingCapture("capture timed out")
        }
    }

    private val stillCaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(s: CameraCaptureSession, r: CaptureRequest, result: TotalCaptureResult) {
            // Ignores results arriving after a finish or abort.
            if (!capCollecting) return
            capResult = result
            onAppliedExposure?.invoke(appliedFrom(metaResultOf(result)))
            maybeFinishStill()
        }
        override fun onCaptureFailed(s: CameraCaptureSession, r: CaptureRequest, failure: CaptureFailure) {
            abortPendingCapture("capture failed (reason ${failure.reason})")
        }
    }

    private fun onJpegAvailable(r: ImageReader) {
        // The image is acquired even when no capture is collecting, so the single reader slot
        // (maxImages 1) is freed and later JPEGs are not blocked.
        val img = runCatching { r.acquireNextImage() }.getOrNull() ?: return
        try {
            if (!capCollecting) return  // stale image outside a capture; still closed below
            val buf = img.planes[0].buffer
            // Bytes are copied out before close, because the plane buffer is invalid once the
            // image is closed.
            val bytes = ByteArray(buf.remaining()); buf.get(bytes)
            capJpeg = bytes
        } finally {
            img.close()
        }
        maybeFinishStill()
    }

    private fun onRawAvailable(r: ImageReader) {
        val img = runCatching { r.acquireNextImage() }.getOrNull()
        // The RAW image is kept open, not copied, because DngCreator needs the Image itself; with
        // maxImages 1 the reader cannot deliver another RAW until this one is closed after the DNG
        // write or by an abort.
        if (!capCollecting) { runCatching { img?.close() }; return }
        // A failed acquire marks RAW as failed instead of leaving the capture waiting, so the JPEG
        // is still saved.
        if (img == null) { capRawFailed = true } else { capRaw = img }
        maybeFinishStill()
    }

    /** Saves once the JPEG and CaptureResult are present; the RAW is present or marked failed. */
    private fun maybeFinishStill() {
        // Runs from the JPEG, result and RAW callbacks, which can arrive in any order; only the
        // call that finds the last missing piece goes past these checks and saves, and clearing
        // the fields keeps that to once per capture.
        val result = capResult ?: return
        val jpeg = capJpeg ?: return
        if (capExpectRaw && capRaw == null && !capRawFailed) return  // still waiting on RAW

        handler?.removeCallbacks(captureWatchdog)
        capCollecting = false
        val raw = capRaw
        capResult = null
        capJpeg = null
        capRaw = null
        // DngCreator needs the metadata of the sensor that produced the RAW: the logical result
        // when capturing directly, the per-physical result for a merged logical camera; null means
        // no DNG is written.
        val physResult: CaptureResult? = if (raw == null) null
        else if (descriptor.physicalId != null) physicalResultOf(result) else result

        // Values gathered on the camera thread before the save task runs.
        val applied = appliedFrom(metaResultOf(result))
        val baseName = MediaStoreSaver.stillName(descriptor.label)
        val exifBase = exifFrom(applied)
        val orientation = exifOrientation()
        // GPS fix for the DNG, read at capture time.
        val gpsLocation = if (raw != null) locationProvider?.invoke() else null
        val fmt = captureFormat
        val generation = capGeneration
        val executor = saveExecutor
        // Nothing is saved here; only the RAW buffer is released and the shutter re-enabled.
        if (executor == null) {  // save executor already torn down (controller stopping) — release buffers
            runCatching { raw?.close() }
            capInFlight = false
            return
        }

        // DngCreator + DNG file write run on the save executor; the RAW buffer is closed after it finishes.
        executor.execute {
            var dngSaved = false
            if (fmt.raw && raw != null) {
                if (physResult != null) {
                    val dngWrite = runCatching {
                        DngCreator(sensorCharacteristics, physResult).use { c ->
                            c.setOrientation(orientation)
                            if (gpsLocation != null) c.setLocation(gpsLocation)
                            MediaStoreSaver.saveDng(context, baseName, { os -> c.writeImage(os, raw) })
                        }
                    }
                    dngSaved = dngWrite.isSuccess
                    dngWrite.exceptionOrNull()?.let { ThLog.e("DNG write failed: ${it.message}") }
                } else {
                    ThLog.w("no per-physical result for RAW; skipping DNG")
                }
            }
            runCatching { raw?.close() }

            // With no compressed format chosen, a saved DNG means no JPEG is written; if the DNG
            // failed, JPEG is used so the shot is still kept.
            val compressed = fmt.compressed ?: if (dngSaved) null else CompressedFormat.JPEG
            val savedUri: Uri? = when (compressed) {
                CompressedFormat.JPEG -> MediaStoreSaver.saveJpeg(context, baseName, exifBase) {
                    it.write(jpeg)
                }
                CompressedFormat.PNG -> {
                    val bmp = runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
                    if (bmp != null) {
                        val uri = MediaStoreSaver.savePng(context, baseName) {
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
                        }
                        bmp.recycle()
                        uri
                    } else {
                        // JPEG could not be decoded — save it as JPEG so the shot isn't lost.
                        MediaStoreSaver.saveJpeg(context, baseName, exifBase) { it.write(jpeg) }
                    }
                }
                null -> null   // RAW-only capture (no compressed export)
            }

            onStillSaved?.invoke(savedUri, dngSaved)
            // Re-enable capture on the controller handler (capInFlight is owned by it), unless an
            // abort already did and a newer capture is running.
            handler?.post { if (generation == capGeneration) capInFlight = false }
        }
    }

    /** Releases any in-flight still capture and resets its state (descriptor/mode/disconnect/error). */
    private fun abortPendingCapture(reason: String?) {
        handler?.removeCallbacks(captureWatchdog)
        // An error is reported only when a capture was actually active and a reason is given; null
        // is passed for user-driven changes such as mode or camera switches.
        val wasInFlight = capInFlight || capCollecting
        capCollecting = false
        // Closing the held RAW image returns the buffer so the next capture can get one.
        runCatching { capRaw?.close() }; capRaw = null
        capResult = null; capJpeg = null; capExpectRaw = false; capRawFailed = false
        capInFlight = false
        if (wasInFlight && reason != null) onCaptureError?.invoke(reason)
    }

    /**
     * The CaptureResult for the SENSOR we capture from. The result passed to onCaptureCompleted is the
     * LOGICAL-camera result; per-physical results only exist inside it.
     */
    private fun metaResultOf(result: TotalCaptureResult): CaptureResult {
        // Prefer the per-physical result; fall back to the top-level result if it is unavailable.
        if (descriptor.physicalId != null) physicalResultOf(result)?.let { return it }
        return result
    }

    /** Per-physical sub-camera result, or null if unavailable (caller falls back as sensible). */
    private fun physicalResultOf(result: TotalCaptureResult): CaptureResult? {
        // With no physical id the top-level result is already the sensor's own.
        val phys = descriptor.physicalId ?: return result
        return runCatching {
            // API 30 replaces the per-physical result map with physicalCameraTotalResults; a
            // lookup that throws yields null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                result.physicalCameraTotalResults[phys]
            } else {
                @Suppress("DEPRECATION") result.physicalCameraResults[phys]
            }
        }.getOrNull()
    }

    private fun appliedFrom(r: CaptureResult): AppliedExposure = AppliedExposure(
        r.get(CaptureResult.SENSOR_SENSITIVITY),
        r.get(CaptureResult.SENSOR_EXPOSURE_TIME),
        r.get(CaptureResult.LENS_FOCUS_DISTANCE),
        r.get(CaptureResult.LENS_APERTURE),
        r.get(CaptureResult.LENS_FOCAL_LENGTH),
        r.get(CaptureResult.CONTROL_AE_STATE) == CaptureResult.CONTROL_AE_STATE_LOCKED,
        r.get(CaptureResult.CONTROL_AWB_STATE) == CaptureResult.CONTROL_AWB_STATE_LOCKED,
    )

    /** EXIF from the APPLIED values, so it matches the file, plus the current location. */
    private fun exifFrom(a: AppliedExposure): ExifData = ExifData(
        a.iso, a.shutterNs, a.apertureF,
        a.focalLengthMm,
        Build.MANUFACTURER, Build.MODEL,
        SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date()),
        locationProvider?.invoke(),
    )

    /**
     * Total rotation (display + sensor mount + lens facing) to align the captured image with the
     * displayed preview. Used for both JPEG_ORIENTATION and the EXIF/DNG orientation.
     */
    private fun jpegOrientation(): Int {
        val deg = when (displayRotationProvider()) {
            Surface.ROTATION_90 -> 90; Surface.ROTATION_180 -> 180; Surface.ROTATION_270 -> 270; else -> 0
        }
        val facing = sensorCharacteristics.get(CameraCharacteristics.LENS_FACING)
        // Example: back sensor at 90° with display ROTATION_90 gives (90 - 90 + 360) % 360 = 0;
        // front sensor at 270° with ROTATION_90 gives (270 + 90) % 360 = 0. The +360 keeps the
        // back-facing result from going negative.
        return if (facing == CameraCharacteristics.LENS_FACING_FRONT) (sensorOrientation + deg) % 360
        else (sensorOrientation - deg + 360) % 360
    }

    /**
     * Any value other than 90, 180 or 270 maps to normal orientation.
     */
    private fun exifOrientation(): Int = when (jpegOrientation()) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
    }

    // ---- Helpers ----

    private fun choosePreviewSize(viewW: Int, viewH: Int): Size {
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?: return Size(1920, 1080)
        val sizes = map.getOutputSizes(SurfaceTexture::class.java) ?: return Size(1920, 1080)
        val targetRatio = if (viewW > 0 && viewH > 0)
            max(viewW, viewH).toFloat() / min(viewW, viewH) else 16f / 9f
        val targetPixels = 1920 * 1080
        // Sizes up to 1920 on both sides are preferred; if none qualify, all sizes are considered.
        return sizes
            .filter { it.width <= 1920 && it.height <= 1920 }
            .ifEmpty { sizes.toList() }
            .minByOrNull { s ->
                val sr = max(s.width, s.height).toFloat() / min(s.width, s.height)
                // The ratio term is weighted so it dominates and pixel count only breaks
                // near-ties. Example: view 1080x2340 (ratio 2.167): 1920x1080 scores 0.389*10000 =
                // 3889, while 1920x864 scores 0.056*10000 + 4.1 ≈ 560 and wins.
                kotlin.math.abs(sr - targetRatio) * 10000f +
                    kotlin.math.abs(s.width * s.height - targetPixels) / 100000.0
            } ?: Size(1920, 1080)
    }

    /** Reports the device's max preview fps for [size] (hunt mode), for the FPS-limit UI. */
    private fun reportMaxFps(size: Size) {
        val cb = onMaxFps ?: return
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        val minDuration = runCatching {
            map?.getOutputMinFrameDuration(ImageFormat.YUV_420_888, size) ?: 0L
        }.getOrDefault(0L)
        // Example: a minimum frame duration of 33,333,333 ns gives 30 fps; 16,666,666 ns gives 60.
        // The AE range maximum is used only when no duration is known.
        val fromDuration = if (minDuration > 0) (1_000_000_000.0 / minDuration).toInt() else 0
        val fromRanges = characteristics
            .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.maxOfOrNull { it.upper } ?: 0
        val maxFps = if (fromDuration > 0) fromDuration else fromRanges
        if (maxFps > 0) cb.invoke(maxFps)
    }

    private fun chooseAnalysisSize(): Size {
        val fallback = Size(1280, 720)
        val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return fallback
        val sizes = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return fallback
        return EventResolution.pickClosest(
            analysisTarget.area, sizes.map { it.width to it.height },
        )?.let { Size(it.first, it.second) } ?: fallback
    }

    private fun isDimensionSwapped(): Boolean {
        return when (displayRotationProvider()) {
            // True when sensor and display axes are perpendicular, so the preview aspect must be
            // taken as height:width.
            Surface.ROTATION_0, Surface.ROTATION_180 ->
                sensorOrientation == 90 || sensorOrientation == 270
            Surface.ROTATION_90, Surface.ROTATION_270 ->
                sensorOrientation == 0 || sensorOrientation == 180
            else -> false
        }
    }

    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        val tv = textureView ?: return
        // A zero size would make the scaling divide by zero; the transform is applied again once
        // the view is laid out.
        if (viewWidth == 0 || viewHeight == 0) return
        val rotation = displayRotationProvider()
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped so the buffer rect matches the view in portrait.
        val bufferRect = RectF(0f, 0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val cx = viewRect.centerX()
        val cy = viewRect.centerY()
        when (rotation) {
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
                matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                // Cover: never letterbox (black bars) while in landscape — scale until no gaps remain.
                val scale = max(viewHeight.toFloat() / previewSize.height,
                    viewWidth.toFloat() / previewSize.width)
                matrix.postScale(scale, scale, cx, cy)
                // ROTATION_90 (1) gives -90° and ROTATION_270 (3) gives +90°.
                matrix.postRotate(90f * (rotation - 2), cx, cy)
            }
            else -> {
                // ORIGINAL keeps the unscaled matrix, because the view itself is sized to the
                // preview aspect.
                if (framing != PreviewFraming.ORIGINAL) {
                    // Non-original framings fill their box by cropping the preview.
                    bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
                    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
                    val cover = PreviewTransform.coverScale(viewWidth.toFloat(), viewHeight.toFloat(),
                        previewSize.height.toFloat(), previewSize.width.toFloat())
                    matrix.postScale(cover, cover, cx, cy)
                }
                if (rotation == Surface.ROTATION_180) matrix.postRotate(180f, cx, cy)
            }
        }
        tv.setTransform(matrix)
    }

    private fun fail(msg: String) {
        if (closed) return
        ThLog.e("CameraController: $msg")
        onError?.invoke(msg)
    }

    private fun startThreads() {
        // Reset so a controller that was stopped and started again begins with no leftover open,
        // reopen or switch state.
        closed = false
        reopenInFlight = false
        wasReopen = false
        opening = false
        pendingDescriptor = null
        openRetries = 0
        thread = HandlerThread("TorbeNixCamera").also { it.start() }
        handler = Handler(thread!!.looper)
        analysisThread = HandlerThread("TorbeNixAnalysis").also { it.start() }
        analysisHandler = Handler(analysisThread!!.looper)
        saveExecutor = Executors.newSingleThreadExecutor()
    }

    private fun stopThreads() {
        // Joins are capped at 500 ms so stop cannot hang on a stuck camera thread.
        thread?.quitSafely(); runCatching { thread?.join(500) }; thread = null; handler = null
        analysisThread?.quitSafely(); runCatching { analysisThread?.join(500) }
        analysisThread = null; analysisHandler = null
        // shutdown lets a queued save finish but accepts no new ones.
        runCatching { saveExecutor?.shutdown() }; saveExecutor = null
    }

    /** Switches to another camera, reusing the same preview surface. */
    fun switchTo(next: CameraDescriptor) {
        // Before start there is no camera to close, so the descriptor is applied directly.
        val h = handler ?: run { applyDescriptor(next); return }
        h.post {
            if (closed) return@post
            // The same camera with no pending switch is a no-op; with a switch pending, choosing
            // the current camera again still replaces it.
            if (descriptor.key == next.key && pendingDescriptor == null) return@post
            pendingDescriptor = next
            // An open is in flight; onOpened sees the pending descriptor and closes that camera,
            // which then opens this one.
            if (opening) return@post  // stateCallback will open when current open settles
            val dev = device
            if (dev != null) {
                // Cleared before close so nothing else uses the closing device while onClosed
                // runs.
                device = null
                runCatching { session?.close(); }; session = null
                abortPendingCapture(null)
                dev.close()  // onClosed → openPending(); onDisconnected suppressed by pendingDescriptor
            } else {
                openPending()
            }
        }
    }

    private fun openPending() {
        if (closed) return
        val next = pendingDescriptor ?: return
        // Cleared before opening so a later onClosed or onError does not open it a second time.
        pendingDescriptor = null
        applyDescriptor(next)
        openRetries = 0
        val tv = textureView ?: return
        if (tv.isAvailable && tv.surfaceTexture != null) {
            openWith(tv.surfaceTexture!!, tv.width, tv.height)
        }
    }

    private fun applyDescriptor(d: CameraDescriptor) {
        descriptor = d
        characteristics = cameraManager.getCameraCharacteristics(d.logicalId)
        // Falls back to the logical characteristics when the physical id is absent or its lookup
        // throws.
        sensorCharacteristics = descriptor.physicalId?.let {
            runCatching { cameraManager.getCameraCharacteristics(it) }.getOrNull()
        } ?: characteristics
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        // The RAW failure flag belonged to the old camera.
        rawConfigFailed = false  // RAW is retried for the new descriptor
    }
}
