package com.torbenix.ui.preview

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.BatteryManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torbenix.R
import com.torbenix.billing.Entitlements
import com.torbenix.camera.AnalysisFrame
import com.torbenix.camera.CameraEnumerator
import com.torbenix.camera.CameraSelectionStore
import com.torbenix.camera.Yuv
import com.torbenix.capture.CapturedFrame
import com.torbenix.capture.EventCapture
import com.torbenix.capture.LightningEvent
import com.torbenix.core.MonitorState
import com.torbenix.core.StorageEstimate
import com.torbenix.core.ThermalMonitor
import com.torbenix.detect.ArmMode
import com.torbenix.detect.DetectionConfig
import com.torbenix.detect.LightningTriggerEngine
import com.torbenix.detect.Luminance
import com.torbenix.detect.TriggerState
import com.torbenix.domain.AppliedExposure
import com.torbenix.domain.CameraDescriptor
import com.torbenix.domain.CaptureFormat
import com.torbenix.domain.Facing
import com.torbenix.domain.ManualExposure
import com.torbenix.domain.Preset
import com.torbenix.domain.clampManual
import com.torbenix.domain.presetExposure
import com.torbenix.feedback.Feedback
import com.torbenix.settings.EventResolution
import com.torbenix.settings.SettingsStore
import com.torbenix.storage.EventStore
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Owns camera selection (persisted), the detection pipeline, event capture and the manual
 * exposure state shown in the preview.
 */
class PreviewViewModel(app: Application) : AndroidViewModel(app) {

    private val enumerator = CameraEnumerator(app)
    private val selectionStore = CameraSelectionStore(app)
    private val settingsStore = SettingsStore(app)
    private val feedback = Feedback(app)
    private val eventStore = EventStore(app)

    val config = DetectionConfig()
    private val engine = LightningTriggerEngine(config)

    // Rolling pre-trigger ring + post-trigger assembly. Rebuilt when the pre/post frame counts change.
    private var eventCapture: EventCapture

    var cameras: List<CameraDescriptor> by mutableStateOf(emptyList())
        private set
    var selected: CameraDescriptor? by mutableStateOf(null)
        private set
    var initialized: Boolean by mutableStateOf(false)
        private set

    /** Error message displayed in the preview (camera error/disconnect). */
    var error: String? by mutableStateOf(null)

    var armed: Boolean by mutableStateOf(false)
        private set
    var hud: HudState by mutableStateOf(HudState())
        private set

    /** Measured capture throughput (frames / second). */
    var measuredFps: Int by mutableStateOf(0)
        private set
    /** Device's max capture fps for the selected camera. */
    var maxFps: Int by mutableStateOf(0)
        private set

    /** Thumbnail of the most recent event (brightest retained frame). */
    var lastEventThumb: Bitmap? by mutableStateOf(null)
        private set
    var lastEventCount: Int by mutableStateOf(0)
        private set
    var lastEventId: String? by mutableStateOf(null)
        private set

    /** Localized warning when the selected camera lacks exposure reporting; null when not needed. */
    var exposureWarning: String? by mutableStateOf(null)

    /** Localized battery/storage/thermal warnings refreshed on a ticker while armed; null when fine. */
    var batteryWarning: String? by mutableStateOf(null)
        private set
    var storageWarning: String? by mutableStateOf(null)
        private set
    var thermalWarning: String? by mutableStateOf(null)
        private set

    /** Live HUD readout: formatted free space + estimated event capacity; null when unknown. */
    var storageReadout: String? by mutableStateOf(null)
        private set

    /** Arming behavior (observed from settings). */
    var armMode: ArmMode by mutableStateOf(ArmMode.CONTINUOUS)
        internal set
    var armCount: Int by mutableStateOf(5)
        internal set

    /** True when a bounded (ONCE/COUNT) series finished. */
    var seriesComplete: Boolean by mutableStateOf(false)
        private set
    /** Events captured in the series that just finished (for the dialog summary). */
    var seriesCompleteCount: Int by mutableStateOf(0)
        private set

    // ── Pro camera controls ────────────────────────────────────────────────────────────────
    /** Manual (photo) mode; selects which exposure state the panel edits. */
    var manualMode: Boolean by mutableStateOf(false)
        private set
    /** Whether the exposure panel is shown. */
    var exposurePanelOpen: Boolean by mutableStateOf(false)
        private set

    /** Two exposure states sharing one panel: monitor, and photo (manual mode). */
    private var monitorManual: ManualExposure by mutableStateOf(ManualExposure())
    private var photoManual: ManualExposure by mutableStateOf(ManualExposure())
    /**
     * The panel reads and writes whichever state matches the current mode.
     */
    val manual: ManualExposure get() = if (manualMode) photoManual else monitorManual
    private fun setActiveManual(m: ManualExposure) {
        if (manualMode) photoManual = m else monitorManual = m
    }

    /** What the camera actually applied (from capture results). */
    var applied: AppliedExposure? by mutableStateOf(null)
        private set

    /** Bumped to request a single capture; gates the shutter while in flight. */
    var captureTick: Int by mutableStateOf(0)
        private set
    var captureBusy: Boolean by mutableStateOf(false)
        private set
    /** Short toast text after a photo lands or fails; null when idle. */
    var captureMessage: String? by mutableStateOf(null)
    var captureMessageTick: Int by mutableStateOf(0)
        private set

    /** Geotag setting (observed from settings). */
    var geotagEnabled: Boolean by mutableStateOf(false)
        internal set

    /** Manual-capture output format (observed from settings). */
    var captureFormat: CaptureFormat by mutableStateOf(CaptureFormat.JPEG)
        internal set

    /**
     * Volatile so values written by the settings collectors are seen by the per-frame and event
     * paths.
     */
    @Volatile internal var soundEnabled = true
    @Volatile internal var hapticEnabled = true
    @Volatile internal var preFrames = config.preTriggerFrames
    @Volatile internal var postFrames = config.postTriggerFrames

    /** Video settings. Video runs only when the user opts in and premium is unlocked. */
    @Volatile internal var saveVideo = false
    @Volatile internal var videoExtraFrames = 0
    @Volatile internal var eventRes: EventResolution = EventResolution.DEFAULT
    @Volatile internal var videoFps = 12

    init {
        // Wire the event pipeline; rebuilt whenever pre/post-trigger frame counts change.
        eventCapture = EventCapture(config.preTriggerFrames, config.postTriggerFrames)
        // Replaced by rebuildCapture when the pre/post counts change; every instance must route
        // onEvent here.
        eventCapture.onEvent = EventCaptureHandleEvent(this)

        viewModelScope.launch { settingsStore.soundEnabled.collect(SoundEnabledCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.hapticEnabled.collect(HapticEnabledCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.armMode.collect(ArmModeCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.armCount.collect(ArmCountCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.geotagEnabled.collect(GeotagEnabledCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.captureFormat.collect(CaptureFormatCollector(this@PreviewViewModel)) }
        // Frame-count, video and resolution changes rebuild the capture (discarding its buffered
        // frames), but only while disarmed.
        viewModelScope.launch { settingsStore.preFrames.collect(PreFramesCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.postFrames.collect(PostFramesCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.saveVideo.collect(SaveVideoCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.videoExtraFrames.collect(VideoExtraFramesCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.videoFps.collect(VideoFpsCollector(this@PreviewViewModel)) }
        viewModelScope.launch { settingsStore.eventResolution.collect(EventResolutionCollector(this@PreviewViewModel)) }
    }

    fun setArmMode(mode: ArmMode, count: Int = armCount) {
        viewModelScope.launch { settingsStore.setArmMode(mode, count) }
    }

    fun onMaxFps(value: Int) { maxFps = value }

    /** Live warning repeat interval while armed. */
    private val warningIntervalMs = 10_000L
    private var warningJob: Job? = null

    override fun onCleared() {
        warningJob?.cancel()
        super.onCleared()
    }

    private fun refreshWarnings() {
        val app = getApplication<Application>()
        // Battery: warn when at or below 15%.
        val bm = app.getSystemService(android.content.Context.BATTERY_SERVICE) as? BatteryManager
        val battery = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // -1 (no battery service or property) and 0 fall outside 1..15, so neither produces a
        // warning.
        batteryWarning = if (battery in 1..15) app.getString(R.string.warn_battery, battery) else null
        // Storage: warn when free space is below the low threshold.
        val est = StorageEstimate.compute(app.filesDir, preFrames + postFrames)
        storageWarning = if (est.low) app.getString(R.string.warn_storage, est.freeMb) else null
        // Free space + estimated event capacity (null when unknown).
        storageReadout = if (est.freeMb >= 0) {
            app.getString(
                R.string.armed_storage_capacity,
                est.freeMb,
                est.estimatedEvents,
            )
        } else {
            null
        }
        // Thermal: warn whenever the monitor reports a warning status.
        thermalWarning = ThermalMonitor.warnStatusOrNull(app)?.let { app.getString(R.string.warn_thermal) }
    }

    fun setExposureSupported(supported: Boolean) {
        val app = getApplication<Application>()
        exposureWarning = if (supported) null else app.getString(R.string.warn_exposure)
    }

    fun toggleArm() { if (armed) disarm() else arm() }

    fun arm() {
        // When the engine refuses to arm, no state changes.
        if (engine.arm()) {
            // Clears the ring so frames from a previous session cannot become pre-trigger context.
            eventCapture.reset()
            // Reset session counters.
            MonitorState.reset()
            seriesComplete = false
            armed = true
            startWarningTicker()
        }
    }

    /** Called when the preview returns to foreground: surface any series that finished meanwhile. */
    fun syncAfterForeground() {
        // Covers a series that completed while the preview was away: the UI state is brought in
        // line with MonitorState.
        if (armed && MonitorState.seriesComplete) {
            engine.disarm()
            armed = false
            stopWarningTicker()
            seriesCompleteCount = MonitorState.eventsSinceArm
            seriesComplete = true
        }
    }

    fun disarm() {
        engine.disarm()
        eventCapture.reset()
        armed = false
        stopWarningTicker()
        // The HUD is reset right away instead of waiting for the next frame.
        hud = hud.copy(state = TriggerState.IDLE, bufferFill = 0)
    }

    private fun startWarningTicker() {
        // Cancels any running ticker so two never run at once.
        warningJob?.cancel()
        // Warnings refresh immediately on arming, then every warningIntervalMs.
        warningJob = viewModelScope.launch(Dispatchers.Default) {
            while (isActive) {
                refreshWarnings()
                delay(warningIntervalMs)
            }
        }
    }

    private fun stopWarningTicker() {
        warningJob?.cancel()
        warningJob = null
        // Warnings and readout are cleared so stale values do not show while disarmed.
        batteryWarning = null
        storageWarning = null
        thermalWarning = null
        storageReadout = null
    }

    fun onCameraDisconnected() {
        // Lets onCameraReconnected clear the message only after an actual disconnect.
        reconnecting = true
        error = getApplication<Application>().getString(R.string.error_camera_lost)
    }

    /** Camera became open and decoding again after a disconnect; rescind the lost-camera message. */
    fun onCameraReconnected() {
        if (reconnecting) {
            reconnecting = false
            // Only clear if it's still our "camera lost" message.
            if (error == getApplication<Application>().getString(R.string.error_camera_lost)) error = null
        }
    }

    fun onCameraPermissionLost() {
        disarm()
        // Prevents a later reconnect callback from clearing an error after permission loss.
        reconnecting = false
        // Cancel any in-flight capture so the shutter doesn't stay wedged without a live camera.
        captureBusy = false
        captureMessage = null
    }

    fun onCameraError(message: String) {
        reconnecting = false
        error = message
        if (armed) disarm()
    }

    /** Switch manual (photo) mode; entering it disarms detection and resets the fps measurement. */
    fun applyManualMode(enabled: Boolean) {
        // Entering manual mode disarms and clears the fps average so the next valid interval seeds
        // it afresh.
        if (enabled) {
            disarm()
            measuredFps = 0
            lastFrameMs = 0L
            fpsEma = 0.0
        }
        manualMode = enabled
        applied = null
        captureBusy = false
        captureMessage = null
    }

    fun toggleExposurePanel() { exposurePanelOpen = !exposurePanelOpen }

    /** Commit a manual exposure. A missing ISO is filled with the middle of the ISO range and a missing
     *  shutter with ~1/60s (within range), then everything is clamped to device ranges. */
    fun applyManual(m: ManualExposure) {
        val caps = selected?.capabilities
        var v = m
        // Missing values are filled only for an enabled exposure on a camera with known
        // capabilities; otherwise nulls pass straight to clampManual.
        if (v.enabled && caps != null) {
            // Integer midpoint of the ISO range, e.g. 100..3200 gives 1650.
            if (v.iso == null) caps.isoRange?.let { v = v.copy(iso = (it.first + it.last) / 2) }
            if (v.shutterNs == null) caps.exposureTimeRangeNs?.let {
                // 16_666_667 ns is about 1/60 s; when the device range starts above it, the range
                // minimum is used instead.
                v = v.copy(shutterNs = 16_666_667L.coerceIn(it.first, it.last)) // ~1/60s
            }
        }
        // Clamping runs after the fill-in so the filled values also respect device ranges.
        setActiveManual(clampManual(v, caps))
    }

    fun applyPreset(preset: Preset) {
        selected?.let { setActiveManual(presetExposure(preset, it.capabilities)) }
    }

    fun resetManualToAuto() {
        setActiveManual(ManualExposure())
    }

    /** Request a single still. Ignored while one is in flight (no double-capture). */
    fun triggerCapture() {
        // captureBusy is cleared by onStillSaved, onCaptureError, a mode switch, a camera switch
        // or permission loss; until then extra taps do nothing.
        if (captureBusy) return
        captureBusy = true
        // The tick's new value is the capture request; its magnitude carries no meaning.
        captureTick++
    }

    /** Called by the still capture with the exposure that was actually applied. */
    fun onApplied(a: AppliedExposure) { applied = a }

    /** The still finished; re-enable the shutter and surface the toast. */
    fun onStillSaved(compressedUri: Uri?, dngSaved: Boolean) {
        captureBusy = false
        val app = getApplication<Application>()
        // Neither output saved means failure; both, raw only and compressed only each get their
        // own text.
        captureMessage = when {
            compressedUri == null && !dngSaved -> app.getString(R.string.manual_save_failed)
            compressedUri != null && dngSaved -> app.getString(R.string.manual_saved_both)
            dngSaved -> app.getString(R.string.manual_saved_raw)
            else -> app.getString(R.string.manual_saved)
        }
        // Bumped so an identical message text is shown again.
        captureMessageTick++
    }

    fun onCaptureError(message: String) {
        captureBusy = false
        // Unlock the shutter and surface the failure toast.
        captureMessage = getApplication<Application>().getString(R.string.manual_save_failed)
        captureMessageTick++
    }

    /** Enumerate cameras (once) and restore the saved selection. */
    fun load() {
        // Enumeration and restore run once per ViewModel.
        if (loaded) return
        loaded = true
        // An enumeration failure leaves an empty list and shows the failure message, so selected
        // ends up null.
        cameras = runCatching { enumerator.enumerate() }
            .onFailure { error = it.message }
            .getOrDefault(emptyList())
        viewModelScope.launch {
            val savedKey = selectionStore.selectedKey.first()
            // A missing or unknown saved key falls back to the first rear camera, then the first
            // camera, then null.
            selected = cameras.firstOrNull { it.key == savedKey } ?: defaultCamera()
            initialized = true
        }
    }

    /** Persist a user selection (switches cameras on rebind). Disarms, since detection is camera-specific. */
    fun select(descriptor: CameraDescriptor) {
        // Reselecting the current camera does nothing and does not disarm.
        if (descriptor.key == selected?.key) return
        disarm() // detection is camera-specific; a camera switch starts disarmed
        selected = descriptor
        // lastEventId is kept; only the thumbnail and count are cleared.
        lastEventThumb = null
        lastEventCount = 0
        // Keep manual settings but re-clamp to the new camera's ranges.
        monitorManual = clampManual(monitorManual, descriptor.capabilities)
        photoManual = clampManual(photoManual, descriptor.capabilities)
        // Drop per-camera capture status so a prior camera's toast doesn't carry over.
        applied = null
        captureBusy = false
        captureMessage = null
        viewModelScope.launch { selectionStore.setSelected(descriptor.key) }
    }

    private fun defaultCamera(): CameraDescriptor? =
        cameras.firstOrNull { it.facing == Facing.REAR } ?: cameras.firstOrNull()

    internal fun rebuildCapture() {
        // The new instance starts with an empty ring, so frames buffered by the replaced one are
        // dropped; onEvent must be wired again on every rebuild.
        val c = EventCapture(preFrames, postFrames, effectiveExtraFrames())
        c.onEvent = RebuildCaptureHandleEvent(this)
        eventCapture = c
    }

    /** True when video should be assembled (opt-in and premium unlocked). */
    private fun videoEnabled(): Boolean = saveVideo && Entitlements.premiumUnlocked

    /** Extra tail frames actually kept: 0 when video is off, else the clamped setting. */
    private fun effectiveExtraFrames(): Int =
        if (!videoEnabled()) 0 else eventRes.clampTail(videoExtraFrames, preFrames, postFrames)

    @Volatile private var reconnecting = false
    private var lastFrameMs = 0L
    private var fpsEma = 0.0
    private var loaded = false

    /** Per-frame step: measure fps, compute luma, feed the engine, drive capture. */
    fun onAnalysisFrame(frame: AnalysisFrame) {
        val t = frame.timestampMs
        // Zero means no previous frame, either the first frame ever or the first after manual mode
        // reset the measurement.
        if (lastFrameMs != 0L) {
            val dt = t - lastFrameMs
            // Gaps outside 1..1000 ms are skipped, so repeated timestamps and pauses longer than a
            // second never skew the average, but the timestamp below still advances.
            if (dt in 1..1000) {
                // The first valid interval seeds the average directly; later ones blend 80/20.
                // With a current average of 30 fps and a 40 ms gap (25 fps), the new value is
                // 30*0.8 + 25*0.2 = 29.
                fpsEma = if (fpsEma <= 0.0) 1000.0 / dt else fpsEma * 0.8 + (1000.0 / dt) * 0.2
                measuredFps = fpsEma.roundToInt()
            }
        }
        lastFrameMs = t

        // Samples every fourth pixel within the configured ROI.
        val meanLuma = Luminance.meanLuma(frame.nv21, frame.width, frame.height,
            roi = config.roi, sample = 4)
        val step = engine.onLuma(meanLuma, frame.timestampMs)

        // Feed the pre-trigger ring while the engine is capturing context (armed/triggered/cooldown).
        val engState = engine.state
        // The state is read after onLuma, so the frame that arms or triggers the engine is already
        // judged by the new state; in IDLE nothing is buffered.
        if (engState == TriggerState.ARMED || engState == TriggerState.TRIGGERED || engState == TriggerState.COOLDOWN) {
            eventCapture.offer(CapturedFrame(
                timestampMs = frame.timestampMs, nv21 = frame.nv21,
                width = frame.width, height = frame.height, luma = meanLuma,
            ))
            // The triggering frame is offered to the ring before onTrigger, so it is part of the
            // event.
            if (step.triggered) {
                eventCapture.onTrigger()
                feedback.onEventCaptured(soundEnabled, hapticEnabled)
            }
        }

        hud = HudState(engine.state, meanLuma, step.baseline, step.threshold, step.deviation,
            eventCapture.bufferFill, engine.triggerCount)
    }

    /** Handles a finished event: thumbnail, persisted record, optional video and arm-series bookkeeping. */
    internal fun handleEvent(event: LightningEvent) {
        val label = selected?.label ?: "camera"
        // The stored event keeps only the still frames; the video below uses the full frame list,
        // including any extra tail frames.
        val slim = LightningEvent(event.stillFrames) // keep only the still frames for the stored event
        lastEventCount = slim.frameCount
        // With no brightest frame the previous thumbnail stays.
        slim.brightest?.let {
            val jpeg = Yuv.nv21ToJpeg(it.nv21, it.width, it.height)
            lastEventThumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        }
        viewModelScope.launch {
            // A failed save is dropped; lastEventId keeps its previous value.
            val saved = runCatching { eventStore.save(slim, label) }.getOrNull()
            saved?.let { lastEventId = it.id }
        }
        // Opt-in video, encoded on a background dispatcher.
        if (videoEnabled()) {
            // Frames and fps are captured now, so a settings change during encoding does not
            // affect this video.
            val frames = event.frames
            val fps = videoFps
            val app = getApplication<Application>()
            viewModelScope.launch(Dispatchers.Default) {
                PreviewViewModelHandleEventTask(app, frames, fps, label).run()
            }
        }

        // One completed event in this arm series.
        MonitorState.eventsSinceArm += 1
        val n = MonitorState.eventsSinceArm
        val seriesDone = when (armMode) {
            ArmMode.ONCE -> true
            // Uses >=, so lowering armCount below the running total ends the series on the next
            // event. With armCount 5, the fifth event ends it.
            ArmMode.COUNT -> n >= armCount
            ArmMode.CONTINUOUS -> false
        }
        if (seriesDone) {
            engine.disarm()
            armed = false
            stopWarningTicker()
            seriesCompleteCount = n
            seriesComplete = true
            // Also recorded in the shared MonitorState session counters alongside the local flag.
            MonitorState.seriesComplete = true
            feedback.onSeriesComplete(soundEnabled, hapticEnabled)
        }
    }

    fun dismissSeriesComplete() { seriesComplete = false }
}
