package com.torbenix.camera

import com.torbenix.detect.ArmMode
import com.torbenix.settings.EventResolution

/** Settings for a monitoring session. */
data class MonitorConfig(
    val cameraKey: String?,
    val preFrames: Int,
    val postFrames: Int,
    val soundEnabled: Boolean,
    val hapticEnabled: Boolean,
    val eventResolution: EventResolution,
    val armMode: ArmMode,
    val armCount: Int,
    val saveVideo: Boolean,
    val videoExtraFrames: Int,
    val videoFps: Int,
)
