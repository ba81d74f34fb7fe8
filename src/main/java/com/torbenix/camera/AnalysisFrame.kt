package com.torbenix.camera

/**
 * One analysis-stream frame: a width x height image in NV21 layout
 * (Y plane, then interleaved VU), stamped with its capture time in milliseconds.
 */
class AnalysisFrame(
    val timestampMs: Long,
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
)
