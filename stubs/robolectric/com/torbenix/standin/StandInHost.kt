/*
 * STAND-IN: host setup for running the app under Robolectric, which stands in for the phone: the
 * stand-in camera, the camera permission granted and free storage registered with ShadowStatFs.
 */
package com.torbenix.standin

import android.Manifest
import android.app.Application
import android.os.Looper
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs

object StandInHost {

    /** 32 GB free in 4 KB blocks. */
    private const val BLOCK_COUNT = 16 * 1024 * 1024

    fun prepare(app: Application, grantCamera: Boolean = true) {
        StandInCamera.install(app)
        if (grantCamera) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Disk space is fixed here rather than read from the host: half the blocks count as free
        // and available.
        ShadowStatFs.registerStats(app.filesDir, BLOCK_COUNT, BLOCK_COUNT / 2, BLOCK_COUNT / 2)
    }

    /** Lets the main looper's clock move on by [ms] while the app's threads run. */
    fun settle(ms: Long) {
        var left = ms
        while (left > 0) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(4)
            left -= 16
        }
        shadowOf(Looper.getMainLooper()).idle()
    }
}
