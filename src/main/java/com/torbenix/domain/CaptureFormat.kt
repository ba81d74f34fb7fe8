package com.torbenix.domain

/**
 * Capture output formats: the compressed half ([compressed], null for RAW only) and whether a
 * RAW stream is also produced ([raw]).
 */
enum class CaptureFormat(val compressed: CompressedFormat?, val raw: Boolean) {
    JPEG(CompressedFormat.JPEG, raw = false),
    PNG(CompressedFormat.PNG, raw = false),
    /**
     * RAW alone has no compressed half, so callers must handle a null [compressed].
     */
    RAW(null, raw = true),
    JPEG_RAW(CompressedFormat.JPEG, raw = true),
    PNG_RAW(CompressedFormat.PNG, raw = true),
}
