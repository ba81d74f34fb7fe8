/*
 * Immutable event record holding its frame count, brightest frame index, size, and a favorite flag
 * that defaults to false.
 */
package com.torbenix.storage

data class StoredEvent(
    val id: String,
    val capturedAtMs: Long,
    val cameraLabel: String,
    val frameCount: Int,
    val brightestIndex: Int,
    val width: Int,
    val height: Int,
    val favorite: Boolean = false,
)
