/*
 * Tests LightningTriggerEngine through its states, from IDLE via warm-up to ARMED, TRIGGERED,
 * COOLDOWN and back to ARMED, together with error, disarm and reset. It also checks
 * Luminance.meanLuma with a region, strides and sampling, RingBuffer eviction, and how sensitivity
 * maps to a trigger delta.
 */
package com.torbenix.detect

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DetectTest {

    /**
     * Three warm-up frames, a trigger 18 above baseline, and a 1000 ms cooldown.
     */
    private val config = DetectionConfig(warmupFrames = 3, triggerDelta = 18.0, cooldownMs = 1000)

    /**
     * Three frames at 40 finish warm-up, leaving a baseline of 40.
     */
    private fun armedEngine(): LightningTriggerEngine = LightningTriggerEngine(config).apply {
        assertTrue(arm())
        repeat(3) { onLuma(40.0, it.toLong()) }
    }

    @Test fun armingWarmsUpBeforeItCanTrigger() {
        val engine = LightningTriggerEngine(config)
        assertEquals(TriggerState.IDLE, engine.onLuma(200.0, 0).state)
        assertTrue(engine.arm())
        // A jump during warm-up only seeds the baseline.
        assertFalse(engine.onLuma(40.0, 0).triggered)
        assertFalse(engine.onLuma(200.0, 1).triggered)
        engine.onLuma(40.0, 2)
        assertEquals(TriggerState.ARMED, engine.state)
    }

    @Test fun triggersAboveBaselinePlusDeltaThenCoolsDownAndRearms() {
        val engine = armedEngine()
        // Exactly 40 + 18 does not trigger, so the comparison is strictly above. 100 does.
        assertFalse(engine.onLuma(40.0 + 18.0, 10).triggered)
        val flash = engine.onLuma(100.0, 20)
        assertTrue(flash.triggered)
        assertEquals(TriggerState.TRIGGERED, flash.state)
        assertEquals(1, flash.triggerCount)
        // The next frame after the trigger already reports COOLDOWN.
        assertEquals(TriggerState.COOLDOWN, engine.onLuma(100.0, 30).state)
        // Still cooling down: no second trigger.
        assertFalse(engine.onLuma(200.0, 500).triggered)
        assertEquals(TriggerState.COOLDOWN, engine.state)
        // The trigger was at 20 ms, so the 1000 ms cooldown ends at 1020. At 500 it is still
        // cooling, and at 1020 it is ARMED again.
        assertEquals(TriggerState.ARMED, engine.onLuma(40.0, 1020).state)
    }

    @Test fun armIsRefusedUnlessIdleAndErrorBlocksDetection() {
        val engine = armedEngine()
        assertFalse(engine.arm())
        // Error blocks both triggering and arm. clearError returns to IDLE, not ARMED.
        engine.error()
        assertFalse(engine.onLuma(250.0, 10).triggered)
        assertFalse(engine.arm())
        engine.clearError()
        assertEquals(TriggerState.IDLE, engine.state)
        assertTrue(engine.arm())
    }

    @Test fun resetForgetsTriggersWhileDisarmKeepsThem() {
        val engine = armedEngine()
        engine.onLuma(200.0, 10)
        engine.disarm()
        assertEquals(1, engine.triggerCount)
        engine.reset()
        assertEquals(0, engine.triggerCount)
        assertEquals(TriggerState.IDLE, engine.state)
    }

    @Test fun meanLumaHonoursRoiStridesAndSampling() {
        // 4x2 frame, left half 0, right half 200.
        val packed = byteArrayOf(0, 0, 200.toByte(), 200.toByte(), 0, 0, 200.toByte(), 200.toByte())
        // Four zeros and four 200s average 100. The region from x 0.5 to 1 covers only the right
        // half, giving 200.
        assertEquals(100.0, Luminance.meanLuma(packed, 4, 2), 1e-9)
        assertEquals(200.0, Luminance.meanLuma(packed, 4, 2, roi = Roi(0.5f, 0f, 1f, 1f)), 1e-9)
        // Row padding of 2 bytes and a pixel stride of 2 read the same pixels.
        val strided = ByteArray(20)
        // The pixel at row r, column c sits at r * 10 + c * 2.
        for (row in 0..1) for (col in 0..3) strided[row * 10 + col * 2] = if (col >= 2) 200.toByte() else 0
        assertEquals(100.0, Luminance.meanLuma(strided, 4, 2, rowStride = 10, pixelStride = 2), 1e-9)
        // Sampling every 2nd pixel reads columns 0 and 2 only; a sample below 1 reads all.
        assertEquals(100.0, Luminance.meanLuma(packed, 4, 2, sample = 2), 1e-9)
        assertEquals(100.0, Luminance.meanLuma(packed, 4, 2, sample = 0), 1e-9)
    }

    @Test fun ringBufferEvictsTheOldest() {
        val ring = RingBuffer<Int>(3)
        (1..5).forEach(ring::add)
        assertEquals(listOf(3, 4, 5), ring.snapshot())
        ring.clear()
        assertEquals(0, ring.size)
        // A capacity of 0 is rejected at construction.
        assertTrue(runCatching { RingBuffer<Int>(0) }.isFailure)
    }

    @Test fun sensitivityMapsToAClampedDelta() {
        // -1 clamps to 45 and 1.5 clamps to 6. 0.5 gives 25.5, the midpoint of 45 and 6.
        assertEquals(45.0, DetectionConfig.deltaForSensitivity(-1.0), 1e-9)
        assertEquals(25.5, DetectionConfig.deltaForSensitivity(0.5), 1e-9)
        assertEquals(6.0, DetectionConfig.deltaForSensitivity(1.5), 1e-9)
    }
}
