package com.torbenix.capture

/**
 * One captured full frame in NV21 form, plus its average luma computed at
 * capture time so later stages can reuse it without re-walking the pixel buffer.
 */
class CapturedFrame(
    val timestampMs: Long,
    val nv21: ByteArray,
    val width: Int,
    val height: Int,
    /** Average Y (luma) plane brightness. */
    val luma: Double,
)
