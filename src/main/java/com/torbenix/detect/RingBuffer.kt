package com.torbenix.detect

/** Fixed-capacity FIFO that drops the oldest entry when full. Not thread-safe. */
class RingBuffer<T>(val capacity: Int) {
    init { require(capacity >= 1) { "capacity must be >= 1" } }

    private val items = ArrayDeque<T>(capacity)

    val size: Int get() = items.size

    fun add(item: T) {
        // Evicts the oldest entry first, so size never exceeds capacity.
        if (items.size >= capacity) items.removeFirst()
        items.addLast(item)
    }

    /** Snapshot of current contents, oldest first. */
    fun snapshot(): List<T> = items.toList()

    fun clear() = items.clear()
}
