package com.torbenix.core

import android.os.StatFs
import java.io.File

/**
 * Storage estimate — free space and a rough count of how many events still fit.
 * Back-of-envelope only: an average encoded frame ~ low hundreds of KB.
 */
object StorageEstimate {
    private const val AVG_FRAME_BYTES = 256L * 1024L
    private const val LOW_MB = 500L

    fun compute(dir: File, framesPerEvent: Int): StorageReadout {
        // If StatFs fails, both counts come back as -1 and low is false.
        val free = runCatching { StatFs(dir.path).availableBytes }.getOrNull()
            ?: return StorageReadout(-1, -1, false)
        val freeMb = free / (1024L * 1024L)
        val perEvent = framesPerEvent.coerceAtLeast(1) * AVG_FRAME_BYTES
        // With 40 frames per event, one event takes 10 MiB. 2 GiB free gives 204 events.
        val events = free / perEvent
        return StorageReadout(freeMb, events, freeMb < LOW_MB)
    }
}
