/*
 * Runs lightning detection from a camera with no preview. The camera streams YUV frames into an
 * ImageReader, and each frame is converted to NV21 and reduced to a mean luma value. That value
 * drives LightningTriggerEngine, while EventCapture buffers frames and reports finished events to
 * handleEvent. Setup is a chain on the camera thread: start posts openCamera, onOpened calls
 * createSession, and onConfigured calls applyRepeating. Frames are analysed on a second thread.
 * The volatile closed flag is shared by every callback, and stop is needed to release the camera
 * and both threads.
 */
package com.torbenix.camera

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import com.torbenix.capture.CapturedFrame
import com.torbenix.capture.EventCapture
import com.torbenix.capture.LightningEvent
import com.torbenix.core.MonitorState
import com.torbenix.core.ThLog
import com.torbenix.detect.ArmMode
import com.torbenix.detect.DetectionConfig
import com.torbenix.detect.LightningTriggerEngine
import com.torbenix.detect.Luminance
import com.torbenix.detect.TriggerState
import com.torbenix.domain.CameraDescriptor
import com.torbenix.domain.Facing
import com.torbenix.feedback.Feedback
import com.torbenix.settings.EventResolution
import com.torbenix.storage.EventStore
import com.torbenix.storage.EventVideoSaver
import com.torbenix.storage.MediaStoreSaver
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Runs the lightning monitor with no preview — the camera is opened on a
 * background HandlerThread and analysed frame-by-frame on a separate analysis
 * thread. Captured events are saved through [EventStore] and, optionally, as a
 * video clip.
 */
class BackgroundMonitor(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onEventCaptured: (eventsSinceArm: Int) -> Unit,
    private val onSeriesComplete: (eventsSinceArm: Int) -> Unit,
    private val onError: (String) -> Unit,
) {
    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private val enumerator = CameraEnumerator(context)
    private val eventStore = EventStore(context)
    private val feedback = Feedback(context)

    private val config = DetectionConfig()
    private val engine = LightningTriggerEngine(config)
    /**
     * Built from the default config so the field is usable before start. start replaces it with
     * one sized from MonitorConfig and wires onEvent to handleEvent again.
     */
    private var eventCapture = EventCapture(
        preTriggerFrames = config.preTriggerFrames,
        postTriggerFrames = config.postTriggerFrames,
    )

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var analysisThread: HandlerThread? = null
    private var analysisHandler: Handler? = null
    private var characteristics: CameraCharacteristics? = null
    private var descriptor: CameraDescriptor? = null

    /**
     * stop sets this on the caller's thread, while the camera and analysis callbacks read it. Each
     * of those callbacks checks it first so that work arriving after stop is dropped.
     */
    @Volatile private var closed = false
    /**
     * These settings are written in start and read from the analysis path, in onFrame and
     * handleEvent, so they are volatile.
     */
    @Volatile private var soundEnabled = true
    @Volatile private var hapticEnabled = true
    @Volatile private var armMode: ArmMode = ArmMode.CONTINUOUS
    @Volatile private var armCount = 5
    @Volatile private var saveVideo = false
    @Volatile private var videoFps = 12
    /**
     * Read by chooseAnalysisSize when the session is built, to size the analysis stream.
     */
    private var resolution: EventResolution = EventResolution.DEFAULT

    init {
        eventCapture.onEvent = { event -> handleEvent(event) }
    }

    fun start(c: MonitorConfig) {
        closed = false
        openRetries = 0
        soundEnabled = c.soundEnabled
        hapticEnabled = c.hapticEnabled
        resolution = c.eventResolution
        armMode = c.armMode
        armCount = c.armCount
        saveVideo = c.saveVideo
        videoFps = c.videoFps
        // Extra tail frames are only kept when a video clip is saved; the
        // resolution clamps how many of them are allowed.
        val extraFrames = if (c.saveVideo) {
            c.eventResolution.clampTail(
                c.videoExtraFrames,
                c.preFrames,
                c.postFrames,
            )
        } else 0
        eventCapture = EventCapture(
            preTriggerFrames = c.preFrames,
            postTriggerFrames = c.postFrames,
            videoExtraFrames = extraFrames,
        ).also { capture -> capture.onEvent = { event -> handleEvent(event) } }

        // An enumeration failure becomes an empty list, which falls through to the "no camera"
        // error below.
        val all = runCatching { enumerator.enumerate() }.getOrDefault(emptyList())
        // Selection order is the requested key, then the first rear camera, then any camera. For
        // example, an unknown key on a device with front and rear cameras picks the rear one.
        val d = all.firstOrNull { it.key == c.cameraKey }
            ?: all.firstOrNull { it.facing == Facing.REAR }
            ?: all.firstOrNull()
        descriptor = d
        if (d == null) {
            onError("no camera")
            return
        }
        // If this lookup fails, createSession returns at its guard and no stream is started.
        characteristics = runCatching { cameraManager.getCameraCharacteristics(d.logicalId) }.getOrNull()

        thread = HandlerThread("ThBgCam").also { it.start(); handler = Handler(it.looper) }
        // Separate thread for frame analysis so it doesn't block the camera
        // callback thread.
        analysisThread = HandlerThread("ThBgAnalysis")
            .also { it.start(); analysisHandler = Handler(it.looper) }
        // Resets and then arms the engine so trigger state from an earlier run does not carry
        // over. onFrame only buffers frames while the engine is in an armed-family state.
        engine.reset()
        engine.arm()
        // Posting to the camera thread makes openCamera, and every camera2 callback tied to this
        // handler, run on that one thread.
        handler?.post { openCamera() }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {
        // stop may run between the post, or a delayed retry, and this call.
        if (closed) return
        val d = descriptor ?: return
        try {
            cameraManager.openCamera(d.logicalId, stateCallback, handler)
        } catch (e: Exception) {
            onError("open failed: ${e.message}")
        }
    }

    private val stateCallback = object : CameraDevice.StateCallback() {
        override fun onOpened(camera: CameraDevice) {
            // If stop ran while the open was pending, the device is closed at once so it is not
            // held.
            if (closed) { camera.close(); return }
            device = camera
            openRetries = 0
            createSession()
        }

        // A disconnect is neither retried nor reported, and device is cleared.
        override fun onDisconnected(camera: CameraDevice) {
            camera.close()
            device = null
        }

        override fun onError(camera: CameraDevice, error: Int) {
            camera.close()
            device = null
            if (closed) return
            // camera busy — retry open a limited number of times
            if (error == CameraDevice.StateCallback.ERROR_CAMERA_IN_USE ||
                error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE
            ) {
                // Busy-camera errors are retried up to 8 times, 400 ms apart (about 3.2 s in all)
                // before the error is reported; the count resets to 0 in start and onOpened.
                if (openRetries < 8) {
                    openRetries++
                    handler?.postDelayed({ if (!closed && device == null) openCamera() }, 400)
                    return
                }
            }
            // Qualified to reach the class's error callback rather than this StateCallback's own
            // onError override.
            this@BackgroundMonitor.onError("camera error $error")
        }
    }

    /**
     * Counts busy-camera retries. It is reset in start and after a successful open.
     */
    private var openRetries = 0

    private fun createSession() {
        val d = device ?: return
        val desc = descriptor ?: return
        val ch = characteristics ?: return
        val size = chooseAnalysisSize(ch)

        // Three buffers, with acquireLatestImage below, let slow analysis skip stale frames
        // instead of queueing them. The listener runs on the analysis thread.
        reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3).apply {
            setOnImageAvailableListener({ r ->
                val image = runCatching { r.acquireLatestImage() }.getOrNull() ?: return@setOnImageAvailableListener
                try {
                    // NV21 bytes and the frame size are what Luminance and CapturedFrame take.
                    val nv21 = Yuv.toNv21(image)
                    onFrame(nv21, image.width, image.height, System.currentTimeMillis())
                } catch (t: Throwable) {
                    ThLog.w("bg analysis frame error: ${t.message}")
                } finally {
                    // Closing in finally returns the buffer to the reader. Without it, acquiring
                    // would fail once all three buffers were held.
                    image.close()
                }
            }, analysisHandler)
        }
        val surfaces = listOf(reader!!.surface)

        val stateCb = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
                if (closed) return
                session = s
                applyRepeating()
            }
            override fun onConfigureFailed(s: CameraCaptureSession) {
                onError("session config failed")
            }
        }

        try {
            // Targeting a physical camera needs SessionConfiguration from API 28. Otherwise the
            // logical camera is used through the older call.
            if (desc.physicalId != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                val cfgs = surfaces.map { sfc ->
                    OutputConfiguration(sfc).apply { setPhysicalCameraId(desc.physicalId) }
                }
                // Routes session callbacks onto the camera thread, the same as the device
                // callbacks.
                val executor = Executor { runnable -> handler?.post(runnable) }
                val sessionCfg = SessionConfiguration(SessionConfiguration.SESSION_REGULAR, cfgs, executor, stateCb)
                d.createCaptureSession(sessionCfg)
            } else {
                @Suppress("DEPRECATION")
                d.createCaptureSession(surfaces, stateCb, handler)
            }
        } catch (e: Exception) {
            onError("session error: ${e.message}")
        }
    }

    private fun applyRepeating() {
        val d = device ?: return
        val s = session ?: return
        val r = reader ?: return
        try {
            // A preview-style repeating request with auto exposure on and continuous autofocus
            // gives a steady frame stream.
            val req = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(r.surface)
                set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
                set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                // Keep the flash off.
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF)
            }
            // No capture callback is set, because frames reach the code only through the reader
            // listener.
            s.setRepeatingRequest(req.build(), null, handler)
        } catch (e: Exception) {
            onError("repeating request failed: ${e.message}")
        }
    }

    private fun onFrame(nv21: ByteArray, w: Int, h: Int, ts: Long) {
        if (closed) return
        val luma = Luminance.meanLuma(nv21, w, h, roi = config.roi, sample = 4)
        // The engine sees every frame, whatever its state. Frames are offered to EventCapture only
        // while the state is ARMED, TRIGGERED or COOLDOWN, so nothing is buffered after a disarm.
        val ev = engine.onLuma(luma, ts)
        val s = engine.state
        if (s == TriggerState.ARMED || s == TriggerState.TRIGGERED || s == TriggerState.COOLDOWN) {
            eventCapture.offer(CapturedFrame(ts, nv21, w, h, luma))
            if (ev.triggered) {
                // The trigger is marked after this frame is offered, so the triggering frame is in
                // the buffer before onTrigger.
                eventCapture.onTrigger()
                feedback.onEventCaptured(soundEnabled, hapticEnabled)
            }
        }
    }

    /**
     * Increments the shared counter, notifies the caller, starts the still and video saves on IO,
     * and then checks whether the arm mode ends the series.
     */
    private fun handleEvent(event: LightningEvent) {
        val label = descriptor?.label ?: "camera"
        MonitorState.eventsSinceArm = MonitorState.eventsSinceArm + 1
        val since = MonitorState.eventsSinceArm
        onEventCaptured(since)

        scope.launch(Dispatchers.IO) {
            try {
                // Only stillFrames go to the store, so the extra video tail frames are not saved
                // as stills.
                val limited = com.torbenix.capture.LightningEvent(
                    frames = event.stillFrames,
                )
                eventStore.save(limited, label)
            } catch (t: Throwable) {
                ThLog.e("bg event save failed: ${t.message}")
            }
        }

        if (saveVideo) {
            // Encode the clip from the captured frames on the IO dispatcher.
            val fps = videoFps
            scope.launch(Dispatchers.IO) {
                try {
                    EventVideoSaver.save(context, event.frames, fps, MediaStoreSaver.stillName(label))
                } catch (t: Throwable) {
                    ThLog.e("bg video save failed: ${t.message}")
                }
            }
        }

        // For example, with COUNT and armCount 5, the fifth event since arm gives since 5 >= 5 and
        // ends the series. CONTINUOUS never ends it here.
        val done = when (armMode) {
            ArmMode.ONCE -> true
            ArmMode.COUNT -> since >= armCount
            ArmMode.CONTINUOUS -> false
        }
        if (done) {
            // After the disarm, onFrame's state check stops new frames being buffered, and
            // resetting eventCapture drops frames already held.
            engine.disarm()
            eventCapture.reset()
            MonitorState.seriesComplete = true
            feedback.onSeriesComplete(soundEnabled, hapticEnabled)
            onSeriesComplete(since)
        }
    }

    private fun chooseAnalysisSize(ch: CameraCharacteristics): Size {
        // Falls back to 1280x720 when the supported sizes can't be read.
        val fallback = Size(1280, 720)
        val map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return fallback
        val options = map.getOutputSizes(ImageFormat.YUV_420_888) ?: return fallback
        // Pick the supported size closest to the chosen event resolution's area.
        val pick = EventResolution.pickClosest(
            resolution.area,
            options.map { it.width to it.height },
        ) ?: return fallback
        return Size(pick.first, pick.second)
    }

    /**
     * closed is set first so in-flight callbacks bail out. The session, device and reader are then
     * closed in that order, each inside runCatching so one failure does not skip the rest. Each
     * thread is quit and joined for up to 500 ms.
     */
    fun stop() {
        closed = true
        engine.disarm()
        runCatching { session?.close() }; session = null
        runCatching { device?.close() }; device = null
        runCatching { reader?.close() }; reader = null
        thread?.quitSafely(); runCatching { thread?.join(500) }; thread = null; handler = null
        analysisThread?.quitSafely(); runCatching { analysisThread?.join(500) }
        analysisThread = null; analysisHandler = null
    }
}
