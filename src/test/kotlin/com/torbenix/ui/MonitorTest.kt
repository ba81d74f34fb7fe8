/*
 * UI tests of armed monitoring on the preview. A flash from StandInCamera saves an event with
 * context frames and triggers haptic and sound feedback. Arming reports low battery, heat and low
 * storage. Count mode ends the series and disarms after its set number of events, and disarming
 * stops saving. flash(), armedHud and events() come from AppTest.
 */
package com.torbenix.ui

import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.detect.ArmMode
import com.torbenix.settings.SettingsStore
import com.torbenix.standin.StandInCamera
import com.torbenix.storage.EventStore
import android.os.BatteryManager
import android.os.PowerManager
import android.os.VibratorManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToneGenerator
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MonitorTest : AppTest() {

    @Test fun aFlashWhileArmedSavesAnEventWithPreAndPostFrames() {
        launch()
        click(R.string.monitor_arm)
        flash()
        waitUntil(20_000) { events().isNotEmpty() }
        val event = events().single()
        // Default 8 pre-trigger frames, the trigger frame and 16 post-trigger frames.
        assertEquals(8 + 16, event.frameCount)
        val files = EventStore(app).frameFiles(event.id)
        assertEquals(event.frameCount, files.size)
        // Every stored frame file must decode as an image.
        files.forEach { assertNotNull(decodes(it.readBytes())) }
        // The brightest frame is the flash, after the pre-trigger context.
        assertTrue(event.brightestIndex >= 7)
        compose.waitFor(hasText(text(R.string.event_captured, event.frameCount)))
        // Haptic and sound feedback on the event.
        val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
        // The vibration pattern that the event feedback is expected to use.
        assertArrayEquals(longArrayOf(0, 140, 80, 220), shadowOf(vibrator).pattern)
        assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty())
    }

    @Test fun armingShowsBatteryStorageAndThermalWarningsUntilDisarmed() {
        // Battery at 10 % and a severe thermal status are set before launch.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 10)
        shadowOf(app.getSystemService(PowerManager::class.java)).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE)
        launch()
        // About 3.9 MB free in 4 KB blocks.
        ShadowStatFs.registerStats(app.filesDir, 1 shl 20, 1000, 1000)
        click(R.string.monitor_arm)
        compose.waitFor(hasText(text(R.string.warn_battery, 10)))
        compose.waitFor(hasText(text(R.string.warn_thermal)))
        // 1000 blocks of 4096 bytes are 4,096,000 bytes, about 3.9 MiB, reported as a whole 3.
        compose.waitFor(hasText(text(R.string.warn_storage, 3L)))
        compose.waitFor(hasText(text(R.string.armed_storage_capacity, 3L, 0L)))
        click(R.string.monitor_disarm)
        // Disarming removes the warnings.
        waitUntil { compose.gone(hasText(text(R.string.warn_battery, 10))) }
    }

    @Test fun countModeEndsTheSeriesAfterTheSecondFlash() {
        await { SettingsStore(app).setArmMode(ArmMode.COUNT, 2) }
        launch()
        // The mode label reflects the stored COUNT of 2 before arming.
        compose.waitFor(hasText(text(R.string.mode_label) + ": " + text(R.string.mode_events, 2)))
        click(R.string.monitor_arm)
        flash()
        waitUntil(20_000) { events().size == 1 }
        // After one of two events the series is not complete yet.
        assertTrue(compose.gone(hasText(text(R.string.series_complete, 1))))
        flash()
        compose.waitFor(hasText(text(R.string.series_complete, 2)), 20_000)
        // The series disarmed detection.
        compose.waitFor(hasText(text(R.string.monitor_arm)))
    }

    @Test fun disarmStopsSaving() {
        launch()
        click(R.string.monitor_arm)
        // Waiting for the armed HUD makes sure detection was running before the disarm.
        compose.waitFor(armedHud)
        click(R.string.monitor_disarm)
        StandInCamera.luma = 220
        // The same bright spell as a flash, but after disarming.
        settle(300)
        StandInCamera.luma = 40
        settle(1500)
        assertTrue(events().isEmpty())
    }
}
