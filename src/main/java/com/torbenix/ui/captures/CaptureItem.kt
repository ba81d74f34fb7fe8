/*
 * Pairs a stored event with its optional decoded thumbnail for display.
 */
package com.torbenix.ui.captures

import android.graphics.Bitmap
import com.torbenix.storage.StoredEvent

data class CaptureItem(
    val event: StoredEvent,
    val thumb: Bitmap?,
)
