/*
 * Checks device-reading helpers under Robolectric. The camera tests either install StandInCamera
 * or run with no camera installed. The storage test registers fake StatFs figures for one
 * directory, and the crop test uses plain bitmaps.
 */
package com.torbenix.camera

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.core.StorageEstimate
import com.torbenix.domain.Facing
import com.torbenix.processing.Stacker
import com.torbenix.settings.EventResolution
import com.torbenix.standin.StandInCamera
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs

/** Rules that read the device: cameras (the stand-in's), storage and bitmaps. */
@RunWith(AndroidJUnit4::class)
class DeviceRulesTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test fun enumeratorLabelsAndDescribesTheCameras() {
        // install has to run before anything queries the cameras.
        StandInCamera.install(app)
        val cameras = CameraEnumerator(app).enumerate()
        assertEquals(listOf("Rear", "Front"), cameras.map { it.label })
        assertEquals(listOf(Facing.REAR, Facing.FRONT), cameras.map { it.facing })
        val rear = cameras[0].capabilities
        assertTrue(rear.manualSensor && rear.rawSupported && rear.supportsManualFocus)
        assertEquals(50..3200, rear.isoRange)
        assertFalse(cameras[1].capabilities.manualSensor)
        // The rear camera's 3840x2160 stream offers every resolution; its fastest range is 60 fps.
        assertEquals(EventResolution.values().toList(), EventResolutionSupport.supported(app))
        assertEquals(60, CameraFpsSupport.maxRequestableFps(app))
    }

    @Test fun withoutCamerasOnlyTheBaseResolutionsAndFpsRemain() {
        // With no StandInCamera installed in this test, only VGA, HD and FHD and 30 fps remain.
        assertEquals(listOf(EventResolution.VGA, EventResolution.HD, EventResolution.FHD), EventResolutionSupport.supported(app))
        assertEquals(30, CameraFpsSupport.maxRequestableFps(app))
        assertTrue(CameraEnumerator(app).enumerate().isEmpty())
    }

    @Test fun storageEstimateCountsEventsAndFlagsLowSpace() {
        val dir = File(app.filesDir, "estimate").apply { mkdirs() }
        // 2 GiB free in 4 KiB blocks: 40 frames of 256 KiB per event fit 204 times.
        ShadowStatFs.registerStats(dir, 1 shl 20, 1 shl 19, 1 shl 19)
        val plenty = StorageEstimate.compute(dir, 40)
        assertEquals(2048L, plenty.freeMb)
        assertEquals(204L, plenty.estimatedEvents)
        assertFalse(plenty.low)
        // 1000 blocks of 4 KiB is under 4 MiB, so even zero frames count as low.
        ShadowStatFs.registerStats(dir, 1 shl 20, 1000, 1000)
        assertTrue(StorageEstimate.compute(dir, 0).low)
    }

    @Test fun cropIsScaledAndKeptInsideTheBitmap() {
        val full = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)
        // Scaling by 2 gives left 10, top 10, right 120, bottom 30. Clipped to the 100-pixel
        // width, that is 90 wide and 20 high.
        val half = Stacker.applyCrop(full, Rect(20, 20, 240, 60), 2)
        assertEquals(90, half.width)
        assertEquals(20, half.height)
        // A crop lying outside a 10x10 bitmap still yields a 1x1 bitmap rather than failing.
        val degenerate = Stacker.applyCrop(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), Rect(50, 50, 50, 50), 1)
        assertEquals(1, degenerate.width)
        assertEquals(1, degenerate.height)
    }
}
