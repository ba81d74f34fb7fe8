/*
 * Immutable per-frame record of index, millisecond timestamp and luma.
 */
package com.torbenix.storage

data class StoredFrameMeta(
    val index: Int,
    val timestampMs: Long,
    val luma: Double,
)
