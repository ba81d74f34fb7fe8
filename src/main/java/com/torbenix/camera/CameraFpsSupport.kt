package com.torbenix.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager

/** Highest frame rate the device's cameras can actually stream. */
object CameraFpsSupport {

    /**
     * The max of each camera's top advertised AE target-FPS range, or the 30 fps
     * baseline if none report higher.
     */
    fun maxRequestableFps(context: Context): Int {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        var max = 30
        // If the camera list cannot be read, the loop runs zero times and the 30 fps baseline is
        // returned.
        for (id in runCatching { manager.cameraIdList }.getOrDefault(emptyArray())) {
            val ranges = runCatching { manager.getCameraCharacteristics(id) }
                .getOrNull()
                ?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            // A camera with unreadable characteristics or no ranges counts as 0, so it can never
            // lower the baseline.
            val topForCamera = ranges?.maxOfOrNull { it.upper } ?: 0
            if (topForCamera > max) max = topForCamera
        }
        return max
    }
}
