package com.torbenix.domain

/** The compressed output format. RAW is not here; it is tracked separately in [CaptureFormat]. */
enum class CompressedFormat { JPEG, PNG }
