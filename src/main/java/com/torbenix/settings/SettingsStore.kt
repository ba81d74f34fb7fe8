package com.torbenix.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.torbenix.billing.EntitlementStore
import com.torbenix.detect.ArmMode
import com.torbenix.domain.CaptureFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/** Persists user preferences in DataStore. */
class SettingsStore(private val context: Context) {

    val soundEnabled: Flow<Boolean> = context.dataStore.data.map { it[SOUND] ?: true }
    suspend fun setSoundEnabled(enabled: Boolean) { context.dataStore.edit { it[SOUND] = enabled } }

    val hapticEnabled: Flow<Boolean> = context.dataStore.data.map { it[HAPTIC] ?: true }
    suspend fun setHapticEnabled(enabled: Boolean) { context.dataStore.edit { it[HAPTIC] = enabled } }

    /**
     * With no key the lookup is valueOf(""), which throws and falls back to MANUAL. A stored name
     * that no longer matches a constant falls back the same way.
     */
    val armMode: Flow<ArmMode> = context.dataStore.data.map { runCatching { ArmMode.valueOf(it[ARM_MODE] ?: "") }.getOrDefault(ArmMode.MANUAL) }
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

    /** Fixed pre-/post-trigger frames. */
    val preFrames: Flow<Int> = context.dataStore.data.map { it[PRE_FRAMES] ?: 1 }
    val postFrames: Flow<Int> = context.dataStore.data.map { it[POST_FRAMES] ?: 1 }
    /**
     * Clamped on write, so 25 is stored as 20 and -1 as 0. Zero means no extra frames on that
     * side.
     */
    suspend fun setPreFrames(frames: Int) { context.dataStore.edit { it[PRE_FRAMES] = frames.coerceIn(0, 20) } }
    suspend fun setPostFrames(frames: Int) { context.dataStore.edit { it[POST_FRAMES] = frames.coerceIn(0, 20) } }

    val geotagEnabled: Flow<Boolean> = context.dataStore.data.map { it[GEOTAG] ?: false }
    suspend fun setGeotagEnabled(enabled: Boolean) { context.dataStore.edit { it[GEOTAG] = enabled } }

    val captureFormat: Flow<CaptureFormat> = context.dataStore.data.map {
        runCatching { CaptureFormat.valueOf(it[CAPTURE_FORMAT] ?: "") }.getOrDefault(CaptureFormat.RAW_AND_JPG)
    }
    suspend fun setCaptureFormat(format: CaptureFormat) { context.dataStore.edit { it[CAPTURE_FORMAT] = format.name } }

    /** User-chosen screen mode. */
    val screenMode: Flow<ScreenMode> = context.dataStore.data.map {
        runCatching { ScreenMode.valueOf(it[SCREEN_MODE] ?: "") }.getOrDefault(ScreenMode.LANDSCAPE)
    }
    suspend fun setScreenMode(mode: ScreenMode) { context.dataStore.edit { it[SCREEN_MODE] = mode.name } }

    /** Camera-preview framing. */
    val previewFraming: Flow<PreviewFraming> = context.dataStore.data.map {
        runCatching { PreviewFraming.valueOf(it[PREVIEW_FRAMING] ?: "") }.getOrDefault(PreviewFraming.FIT)
    }
    suspend fun setPreviewFraming(mode: PreviewFraming) { context.dataStore.edit { it[PREVIEW_FRAMING] = mode.name } }

    // -- Premium: event capture resolution + optional video ------------------
    private val premiumUnlocked: Flow<Boolean> = EntitlementStore(context).entitled.map { it }

    /** Stored event resolution, forced back to the default if premium was not unlocked. */
    val eventResolution: Flow<EventResolution> = combine(context.dataStore.data, premiumUnlocked) { p, premium ->
        val stored = EventResolution.fromKey(p[EVENT_RESOLUTION])
        // Only the value read is downgraded. The stored premium choice stays, so it comes back if
        // the entitlement returns. The setter does not check premium.
        if (stored.premium && !premium) EventResolution.DEFAULT else stored
    }
    suspend fun setEventResolution(res: EventResolution) { context.dataStore.edit { it[EVENT_RESOLUTION] = res.key } }

    /**
     * Reads false without premium even when true is stored, and a stored true takes effect again
     * once premium is unlocked.
     */
    val saveVideo: Flow<Boolean> = combine(context.dataStore.data, premiumUnlocked) { p, premium ->
        (p[SAVE_VIDEO] ?: false) && premium
    }
    suspend fun setSaveVideo(enabled: Boolean) { context.dataStore.edit { it[SAVE_VIDEO] = enabled } }

    /** ± frames around the trigger for the saved video. */
    val videoExtraFrames: Flow<Int> = context.dataStore.data.map { it[VIDEO_EXTRA_FRAMES] ?: 2 }
    suspend fun setVideoExtraFrames(frames: Int) {
        // Clamped to 1..10, so 0 is stored as 1 and at least one frame is kept on each side.
        context.dataStore.edit { it[VIDEO_EXTRA_FRAMES] = frames.coerceIn(1, 10) }
    }

    /** Saved-clip MP4 frame rate. */
    val videoFps: Flow<Int> = context.dataStore.data.map { it[VIDEO_FPS] ?: 30 }
    /**
     * Clamped to 24..60, so 120 is stored as 60. The same range applies to targetFps.
     */
    suspend fun setVideoFps(fps: Int) { context.dataStore.edit { it[VIDEO_FPS] = fps.coerceIn(24, 60) } }

    /** Capture frame rate. */
    val targetFps: Flow<Int> = context.dataStore.data.map { it[TARGET_FPS] ?: 30 }
    suspend fun setTargetFps(fps: Int) { context.dataStore.edit { it[TARGET_FPS] = fps.coerceIn(24, 60) } }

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
        private val SOUND = booleanPreferencesKey("sound_enabled")
        private val HAPTIC = booleanPreferencesKey("haptic_enabled")
        private val ARM_MODE = stringPreferencesKey("arm_mode")
        private val ARM_COUNT = intPreferencesKey("arm_count")
        private val GEOTAG = booleanPreferencesKey("geotag_enabled")
        private val CAPTURE_FORMAT = stringPreferencesKey("capture_format")
        private val PRE_FRAMES = intPreferencesKey("pre_frames")
        private val POST_FRAMES = intPreferencesKey("post_frames")
        private val SCREEN_MODE = stringPreferencesKey("screen_mode")
        private val PREVIEW_FRAMING = stringPreferencesKey("preview_framing")
        private val EVENT_RESOLUTION = stringPreferencesKey("event_resolution")
        private val SAVE_VIDEO = booleanPreferencesKey("save_video")
        private val VIDEO_EXTRA_FRAMES = intPreferencesKey("video_extra_frames")
        private val VIDEO_FPS = intPreferencesKey("video_fps")
        private val TARGET_FPS = intPreferencesKey("target_fps")
        private val BACKGROUND_MONITORING = booleanPreferencesKey("background_monitoring")
    }
}
