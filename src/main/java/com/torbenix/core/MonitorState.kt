package com.torbenix.core

/**
 * Tiny in-process holder for the active monitor session's summary numbers.
 * Not persisted.
 */
object MonitorState {
    /**
     * Volatile makes each write visible across threads. The two fields are updated independently.
     */
    @Volatile var eventsSinceArm: Int = 0
    @Volatile var seriesComplete: Boolean = false

    fun reset() {
        eventsSinceArm = 0
        seriesComplete = false
    }
}
