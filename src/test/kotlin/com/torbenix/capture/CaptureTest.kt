/*
 * Feeds EventCapture one frame at a time. offer fills the pre-trigger ring, onTrigger starts the
 * post window, and onEvent receives one LightningEvent once the post and any extra frames have
 * arrived. reset drops an event in progress. Test frames carry only a timestamp and a luma.
 */
package com.torbenix.capture

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CaptureTest {

    private fun frame(ts: Long, luma: Double = 10.0) = CapturedFrame(ts, ByteArray(0), 0, 0, luma)

    private fun capture(pre: Int, post: Int, extra: Int = 0): Pair<EventCapture, MutableList<LightningEvent>> {
        val events = mutableListOf<LightningEvent>()
        return EventCapture(pre, post, extra).apply { onEvent = { events += it } } to events
    }

    @Test fun stillEventHoldsThePreRingInOrderThenThePostWindow() {
        // Example: after frames 1 to 5, a ring of 3 holds 3, 4 and 5. A post window of 2 adds 6
        // and 7, making 5 frames.
        val (c, events) = capture(pre = 3, post = 2)
        (1L..5L).forEach { c.offer(frame(it)) }
        c.onTrigger()
        c.onTrigger() // a duplicate trigger while collecting is ignored
        c.offer(frame(6))
        assertTrue(events.isEmpty())
        c.offer(frame(7))
        val event = events.single()
        assertEquals(listOf(3L, 4L, 5L, 6L, 7L), event.frames.map { it.timestampMs })
        assertEquals(5, event.stillCount)
        // Back to buffering with an empty ring.
        assertEquals(0, c.bufferFill)
    }

    @Test fun videoModeMarksTheStillBoundaryAndKeepsExtraFrames() {
        // Pre 2 plus post 2 gives stills 1 to 4, and 3 extra frames bring the event to frame 7.
        val (c, events) = capture(pre = 2, post = 2, extra = 3)
        (1L..2L).forEach { c.offer(frame(it)) }
        c.onTrigger()
        (3L..6L).forEach { c.offer(frame(it)) }
        assertTrue(events.isEmpty())
        c.offer(frame(7))
        val event = events.single()
        assertEquals(7, event.frameCount)
        assertEquals(4, event.stillCount)
        assertEquals(listOf(1L, 2L, 3L, 4L), event.stillFrames.map { it.timestampMs })
    }

    @Test fun resetDropsAnEventInProgress() {
        val (c, events) = capture(pre = 2, post = 1)
        c.offer(frame(1))
        c.onTrigger()
        c.reset()
        // After reset, frame 2 only lands in the ring, so its fill is 1.
        c.offer(frame(2))
        assertTrue(events.isEmpty())
        assertEquals(1, c.bufferFill)
    }

    @Test fun brightestComesFromTheStillWindowOnly() {
        // With stillCount 2, frame 3 at 255 lies outside the still window, so frame 2 at 90 is
        // brightest.
        val event = LightningEvent(listOf(frame(1, 50.0), frame(2, 90.0), frame(3, 255.0)), stillCount = 2)
        assertEquals(2L, event.brightest!!.timestampMs)
        assertNull(LightningEvent(emptyList()).brightest)
    }
}
