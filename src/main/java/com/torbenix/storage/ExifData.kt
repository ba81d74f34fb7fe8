package com.torbenix.storage

import android.location.Location

/**
 * EXIF values for a still, taken from the exposure the camera applied. A null value is left out of
 * the file; [location] adds GPS tags when present.
 */
data class ExifData(
    val iso: Int?,
    val shutterNs: Long?,
    val apertureF: Float?,
    val focalLengthMm: Float?,
    val make: String,
    val model: String,
    /** "yyyy:MM:dd HH:mm:ss", as EXIF writes it. */
    val dateTime: String,
    val location: Location?,
)
