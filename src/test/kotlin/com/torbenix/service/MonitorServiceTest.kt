/*
 * Robolectric tests of the foreground monitoring service. The service is started with
 * MonitorService's intents and driven by changing StandInCamera.luma; results are read from the
 * shadow notification manager, the saved events and the service's own stop state. The background
 * test goes through the activity instead: arming and then moving the activity to CREATED makes the
 * app request the service, and the test replays that recorded intent through a ServiceController.
 */
package com.torbenix.service

import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.detect.ArmMode
import com.torbenix.settings.SettingsStore
import com.torbenix.standin.StandInCamera
import com.torbenix.standin.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class MonitorServiceTest : AppTest() {

    /**
     * Reads the text extra of the notification posted under this id, or null if none is posted.
     */
    private fun notificationText(id: Int): String? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
            ?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()

    /**
     * Runs onCreate and one onStartCommand with flags 0 and start id 1.
     */
    private fun startService(intent: Intent = MonitorService.startIntent(app)): ServiceController<MonitorService> =
        Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1)

    /** A flash once the service's detection has warmed up and filled its pre-trigger ring. */
    private fun flashInBackground() {
        settle(200)
        // After the 900 ms warm-up, luma goes to a bright 220 for 150 ms, then back to the dark
        // 40.
        Thread.sleep(900)
        StandInCamera.luma = 220
        Thread.sleep(150)
        StandInCamera.luma = 40
    }

    @Test fun startsInTheForegroundAndCountsEvents() {
        StandInHost.prepare(app)
        val service = startService().get()
        val shadow = shadowOf(service)
        assertEquals(MonitorNotification.NOTIFICATION_ID, shadow.lastForegroundNotificationId)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
        // Before any event the notification shows a count of 0.
        assertEquals(text(R.string.monitor_notification_text, 0), notificationText(MonitorNotification.NOTIFICATION_ID))
        flashInBackground()
        // Detection and saving get up to 20 s; the notification count then follows to 1.
        waitUntil(20_000) { events().size == 1 }
        waitUntil { notificationText(MonitorNotification.NOTIFICATION_ID) == text(R.string.monitor_notification_text, 1) }
    }

    @Test fun theStopActionStopsMonitorAndService() {
        StandInHost.prepare(app)
        val controller = startService()
        settle(300)
        // The stop intent is delivered to the same instance as a second start command, with start
        // id 2.
        controller.withIntent(MonitorService.stopIntent(app)).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        flashInBackground()
        settle(1500)
        // No event is saved once the service has stopped.
        assertTrue(events().isEmpty())
    }

    @Test fun aSeriesFinishedInTheBackgroundShowsBackInTheApp() {
        await {
            SettingsStore(app).setBackgroundMonitoring(true)
            SettingsStore(app).setArmMode(ArmMode.COUNT, 1)
        }
        val scenario = launch()
        click(R.string.monitor_arm)
        // CREATED takes the activity out of the foreground while the monitor is armed.
        scenario.moveToState(Lifecycle.State.CREATED)
        val started = shadowOf(app).nextStartedService
        assertEquals(MonitorService::class.java.name, started.component!!.className)
        // The shadow only records the start request; building the service from that intent is what
        // runs it.
        val service = startService(started).get()
        flashInBackground()
        waitUntil(20_000) { notificationText(MonitorService.COMPLETE_NOTIFICATION_ID) == text(R.string.monitor_complete_text, 1) }
        // With a count of 1, the single flash ends the series and the service stops itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitFor(hasText(text(R.string.series_complete, 1)))
    }

    @Test fun withTheSettingOffLeavingTheAppStartsNoService() {
        val scenario = launch()
        click(R.string.monitor_arm)
        scenario.moveToState(Lifecycle.State.CREATED)
        // With background monitoring left off, leaving the app requests no service.
        assertNull(shadowOf(app).nextStartedService)
    }
}
