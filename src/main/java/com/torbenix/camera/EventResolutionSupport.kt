/*
 * Lists which event-resolution caps to offer. It scans every camera's YUV_420_888 output sizes for
 * the largest pixel count, then keeps each cap whose area fits within that count, plus all caps up
 * to FHD.
 */
package com.torbenix.camera

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import com.torbenix.settings.EventResolution

/**
 * Which [EventResolution] caps this device's cameras actually offer,
 * judged by their largest YUV_420_888 output. FHD and below are always offered.
 */
object EventResolutionSupport {

    fun supported(context: Context): List<EventResolution> {
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        var maxPixels = 0L
        for (id in runCatching { manager.cameraIdList }.getOrDefault(emptyArray())) {
            val sizes = runCatching { manager.getCameraCharacteristics(id) }
                .getOrNull()
                ?.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(ImageFormat.YUV_420_888)
            // For example, a largest size of 4000×3000 gives 12,000,000 pixels, while an
            // unreadable camera counts as 0.
            val camMax = sizes?.maxOfOrNull { it.width.toLong() * it.height } ?: 0L
            if (camMax > maxPixels) maxPixels = camMax
        }
        // Caps at or before FHD in declaration order still pass when maxPixels stays 0.
        return EventResolution.values().filter { it.area <= maxPixels || it.ordinal <= EventResolution.FHD.ordinal }
    }
}
