package com.torbenix.domain

/** The exposure values the camera actually applied for a capture. A null means the value could not be read back. */
data class AppliedExposure(
    val iso: Int? = null,
    val shutterNs: Long? = null,
    val focusDistance: Float? = null,
    val apertureF: Float? = null,
    val focalLengthMm: Float? = null,
    val aeLocked: Boolean = false,
    val awbLocked: Boolean = false,
)
