/*
 * Gives a vibration and a short notification-stream tone for two moments: each captured event and
 * a completed series. Each public method handles haptic and sound on their own and catches and
 * logs failures, so one failing output never stops the other or reaches the caller. A tone plays
 * only when the ringer is in normal mode. Each tone generator is made per call and freed by a
 * delayed post on the main looper.
 */
package com.torbenix.feedback

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.torbenix.core.ThLog

/**
 * Haptic pulse + (optional) subtle beep on each captured event burst.
 * Respects phone mode: silent/vibrate never beep.
 */
class Feedback(context: Context) {

    /**
     * Only the application context is kept, and every system service lookup goes through it.
     */
    private val app = context.applicationContext

    /**
     * Resolved once, on first use; null when the service is missing, which the vibrate methods
     * treat the same as having no vibrator.
     */
    private val vibrator: Vibrator? by lazy {
        // From API 31 the default vibrator comes from VibratorManager; older versions use the
        // deprecated direct service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                ?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            app.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
    }

    fun onEventCaptured(sound: Boolean, haptic: Boolean) {
        // Haptic runs first and a failure here is only logged, so the sound can still follow.
        if (haptic) runCatching { vibrate() }.onFailure { ThLog.w("haptic failed: ${it.message}") }
        // The sound flag alone is not enough: the ringer must also be normal, so silent and
        // vibrate modes never beep.
        if (sound && ringerAllowsSound()) {
            runCatching { beep() }.onFailure { ThLog.w("beep failed: ${it.message}") }
        }
    }

    /** Distinct signal when a series completes. */
    fun onSeriesComplete(sound: Boolean, haptic: Boolean) {
        if (haptic) runCatching { vibrateComplete() }.onFailure { ThLog.w("haptic failed: ${it.message}") }
        if (sound && ringerAllowsSound()) {
            runCatching { completionChime() }.onFailure { ThLog.w("chime failed: ${it.message}") }
        }
    }

    private fun vibrate() {
        val v = vibrator
        if (v != null && v.hasVibrator()) {
            // Off 0 ms, full strength 140 ms, off 80 ms, full strength 220 ms; a repeat index of
            // -1 plays it once, about 440 ms in all.
            v.vibrate(
                VibrationEffect.createWaveform(longArrayOf(0, 140, 80, 220), intArrayOf(0, 255, 0, 255), -1),
            )
            ThLog.i("haptic fired")
        } else {
            ThLog.w("device has no usable vibrator")
        }
    }

    /**
     * Returns false when the audio service can't be obtained, so no tone plays then.
     */
    private fun ringerAllowsSound(): Boolean {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        return audio.ringerMode == AudioManager.RINGER_MODE_NORMAL
    }

    private fun beep() {
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90)
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, 180)
        // The release waits 350 ms so the 180 ms beep can finish first.
        Handler(Looper.getMainLooper()).postDelayed({ runCatching { tone.release() } }, 350)
    }

    private fun completionChime() {
        // Volume 100 here against 90 for the event beep.
        val tone = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100)
        val h = Handler(Looper.getMainLooper())
        // If the primary tone can't be played, fall back to a three-note sequence.
        if (!tone.startTone(86)) {
            // The notes run from 0 to 180, 200 to 380 and 400 to 760 ms.
            tone.startTone(ToneGenerator.TONE_DTMF_1, 180)
            h.postDelayed({ runCatching { tone.startTone(ToneGenerator.TONE_DTMF_5, 180) } }, 200)
            h.postDelayed({ runCatching { tone.startTone(ToneGenerator.TONE_DTMF_9, 360) } }, 400)
        }
        // The release is scheduled on both paths at 1600 ms, well after the last note ends at 760
        // ms.
        h.postDelayed({ runCatching { tone.release() } }, 1600)
    }

    /**
     * Three full-strength pulses of 200, 200 and 350 ms with 120 ms gaps, played once; unlike
     * vibrate, it logs nothing when there is no vibrator.
     */
    private fun vibrateComplete() {
        val v = vibrator
        if (v != null && v.hasVibrator()) {
            v.vibrate(
                VibrationEffect.createWaveform(
                    longArrayOf(0, 200, 120, 200, 120, 350),
                    intArrayOf(0, 255, 0, 255, 0, 255),
                    -1,
                ),
            )
        }
    }
}
