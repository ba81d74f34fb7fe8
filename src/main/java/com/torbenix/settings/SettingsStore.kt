package com.torbenix.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.torbenix.billing.EntitlementStore
import com.torbenix.detect.ArmMode
import com.torbenix.domain.CaptureFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/** A single top-level delegate keeps one DataStore per file, as DataStore requires. */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "torbenix_settings")

/** Persists user preferences in DataStore. */
class SettingsStore(private val context: Context) {

    /** Every stored preference; the *Flow extensions read their settings from it. */
    internal val data: Flow<Preferences> get() = context.dataStore.data

    val soundEnabled: Flow<Boolean> = context.dataStore.data.map { it[SOUND] ?: true }
    suspend fun setSoundEnabled(enabled: Boolean) { context.dataStore.edit { it[SOUND] = enabled } }

    val hapticEnabled: Flow<Boolean> = context.dataStore.data.map { it[HAPTIC] ?: true }
    suspend fun setHapticEnabled(enabled: Boolean) { context.dataStore.edit { it[HAPTIC] = enabled } }

    /**
     * With no key the lookup is valueOf(""), which throws and falls back to CONTINUOUS. A stored name
     * that no longer matches a constant falls back the same way.
     */
    val armMode: Flow<ArmMode> = context.dataStore.data.map { runCatching { ArmMode.valueOf(it[ARM_MODE] ?: "") }.getOrDefault(ArmMode.CONTINUOUS) }
    val armCount: Flow<Int> = context.dataStore.data.map { it[ARM_COUNT] ?: 5 }
    suspend fun setArmMode(mode: ArmMode, count: Int) {
        context.dataStore.edit {
            // Enums are persisted by name, so renaming a constant resets saved choices to the
            // default.
            it[ARM_MODE] = mode.name
            // The count is clamped here only. Reads return the stored value, or 5 if unset.
            it[ARM_COUNT] = count.coerceIn(1, 999)
        }
    }

    /** Fixed pre-/post-trigger frames; unset, they are DetectionConfig's 8 and 16. */
    val preFrames: Flow<Int> = context.dataStore.data.map { it[PRE_FRAMES] ?: 8 }
    val postFrames: Flow<Int> = context.dataStore.data.map { it[POST_FRAMES] ?: 16 }
    /**
     * Clamped on write by PreFramesEdit (2..16) and PostFramesEdit (4..32).
     */
    suspend fun setPreFrames(frames: Int) { context.dataStore.edit(PreFramesEdit(frames)) }
    suspend fun setPostFrames(frames: Int) { context.dataStore.edit(PostFramesEdit(frames)) }

    val geotagEnabled: Flow<Boolean> = context.dataStore.data.map { it[GEOTAG] ?: false }
    suspend fun setGeotagEnabled(enabled: Boolean) { context.dataStore.edit { it[GEOTAG] = enabled } }

    val captureFormat: Flow<CaptureFormat> = context.dataStore.data.map {
        runCatching { CaptureFormat.valueOf(it[CAPTURE_FORMAT] ?: "") }.getOrDefault(CaptureFormat.JPEG_RAW)
    }
    suspend fun setCaptureFormat(format: CaptureFormat) { context.dataStore.edit { it[CAPTURE_FORMAT] = format.name } }

    /** User-chosen screen mode. */
    val screenMode: Flow<ScreenMode> = context.dataStore.data.map {
        runCatching { ScreenMode.valueOf(it[SCREEN_MODE] ?: "") }.getOrDefault(ScreenMode.SYSTEM)
    }
    suspend fun setScreenMode(mode: ScreenMode) { context.dataStore.edit { it[SCREEN_MODE] = mode.name } }

    /** Camera-preview framing. */
    val previewFraming: Flow<PreviewFraming> = context.dataStore.data.map {
        runCatching { PreviewFraming.valueOf(it[PREVIEW_FRAMING] ?: "") }.getOrDefault(PreviewFraming.ORIGINAL)
    }
    suspend fun setPreviewFraming(mode: PreviewFraming) { context.dataStore.edit { it[PREVIEW_FRAMING] = mode.name } }

    // -- Premium: event capture resolution + optional video ------------------
    internal val isUnlocked: Flow<Boolean> = EntitlementStore(context).entitled.map { it }

    /** Stored event resolution, forced back to the default if premium was not unlocked. */
    val eventResolution: Flow<EventResolution> = combine(context.dataStore.data, isEntitled) { p, premium ->
        val stored = EventResolution.fromKey(p[EVENT_RESOLUTION])
        // Only the value read is downgraded. The stored premium choice stays, so it comes back if
        // the entitlement returns. The setter does not check premium.
        if (stored.premium && !premium) EventResolution.DEFAULT else stored
    }
    suspend fun setEventResolution(res: EventResolution) { context.dataStore.edit { it[EVENT_RESOLUTION] = res.name } }

    /**
     * Reads false without premium even when true is stored, and a stored true takes effect again
     * once premium is unlocked.
     */
    val saveVideo: Flow<Boolean> = combine(context.dataStore.data, isEntitled) { p, premium ->
        (p[SAVE_VIDEO] ?: false) && premium
    }
    suspend fun setSaveVideo(enabled: Boolean) { context.dataStore.edit { it[SAVE_VIDEO] = enabled } }

    /** Extra video frames after the still window, as [extraVideoFrames] reads them. */
    val videoExtraFrames: Flow<Int> get() = extraVideoFrames
    suspend fun setVideoExtraFrames(frames: Int) {
        // Clamped to 0..96 by VideoExtraFramesEdit; 0 keeps no extra frames.
        context.dataStore.edit(VideoExtraFramesEdit(frames))
    }

    /** Saved-clip MP4 frame rate: 4..30, default 12 (FpsFlow). */
    val videoFps: Flow<Int> = context.dataStore.data.map { (it[VIDEO_FPS] ?: 12).coerceIn(4, 30) }
    /**
     * Clamped to 4..30 by SetVideoFpsEdit, so 120 is stored as 30.
     */
    suspend fun setVideoFps(fps: Int) { context.dataStore.edit(SetVideoFpsEdit(fps)) }

    /** Capture frame rate: 0 = auto, else 1..240 (TargetFpsFlow). */
    val targetFps: Flow<Int> = context.dataStore.data.map { (it[TARGET_FPS] ?: 0).coerceIn(0, 240) }
    suspend fun setTargetFps(fps: Int) { context.dataStore.edit(TargetFpsEdit(fps)) }

    /** Keep monitoring with the app backgrounded. */
    val backgroundMonitoring: Flow<Boolean> = context.dataStore.data.map { it[BACKGROUND_MONITORING] ?: false }
    suspend fun setBackgroundMonitoring(enabled: Boolean) {
        context.dataStore.edit { it[BACKGROUND_MONITORING] = enabled }
    }

    /**
     * These key names are what DataStore persists. Renaming one loses the saved value and the
     * getter falls back to its default.
     */
    companion object {
        internal val SOUND = booleanPreferencesKey("sound_enabled")
        internal val HAPTIC = booleanPreferencesKey("haptic_enabled")
        internal val ARM_MODE = stringPreferencesKey("arm_mode")
        internal val ARM_COUNT = intPreferencesKey("arm_count")
        internal val GEOTAG = booleanPreferencesKey("geotag_enabled")
        internal val CAPTURE_FORMAT = stringPreferencesKey("capture_format")
        internal val PRE_FRAMES = intPreferencesKey("pre_frames")
        internal val POST_FRAMES = intPreferencesKey("post_frames")
        internal val SCREEN_MODE = stringPreferencesKey("screen_mode")
        internal val PREVIEW_FRAMING = stringPreferencesKey("preview_framing")
        internal val EVENT_RESOLUTION = stringPreferencesKey("event_resolution")
        internal val SAVE_VIDEO = booleanPreferencesKey("save_video")
        internal val VIDEO_EXTRA_FRAMES = intPreferencesKey("video_extra_frames")
        internal val VIDEO_FPS = intPreferencesKey("video_fps")
        internal val TARGET_FPS = intPreferencesKey("target_fps")
        internal val BACKGROUND_MONITORING = booleanPreferencesKey("background_monitoring")
    }
}
