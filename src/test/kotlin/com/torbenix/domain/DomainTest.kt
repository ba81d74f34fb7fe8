/*
 * Unit tests for the pure domain rules: clamping manual exposure values to a camera's reported
 * ranges, turning presets into clamped exposures, naming camera streams, sizing and picking event
 * resolutions, and the preview cover scale. Every test builds its camera from caps. Its defaults
 * give a manual camera with ISO 100..3200, shutter 1 µs..1 s and a focus limit of 10, and the
 * expected numbers below follow from those bounds.
 */
package com.torbenix.domain

import com.torbenix.camera.PreviewTransform
import com.torbenix.settings.EventResolution
import com.torbenix.settings.PreviewFraming
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DomainTest {

    /**
     * Only manual, the ISO and shutter ranges and minFocus vary; the other positional arguments
     * stay the same in every test.
     */
    private fun caps(manual: Boolean = true, minFocus: Float? = 10f, iso: IntRange? = 100..3200, exp: LongRange? = 1_000L..1_000_000_000L) =
        CameraCapabilities(manual, false, listOf(4f), false, iso, exp, minFocus, true, false)

    @Test fun exposureValuesClampToTheCameraRanges() {
        // 25 is below the ISO floor and rises to 100; with no ISO range the value passes through
        // unchanged.
        assertEquals(100, clampIso(25, caps()))
        assertEquals(25, clampIso(25, caps(iso = null)))
        assertEquals(1_000_000_000L, clampShutterNs(8_000_000_000L, caps()))
        // minFocus acts as the upper bound for focus distance, so 12 falls to 10; with no limit, a
        // negative distance still clamps to 0.
        assertEquals(10f, clampFocus(12f, caps()))
        assertEquals(0f, clampFocus(-1f, caps(minFocus = null)))
        val m = ManualExposure(true, iso = 6400, shutterNs = 1L, focusDistance = 5f)
        // ISO 6400 drops to the 3200 ceiling and a 1 ns shutter rises to the 1000 ns floor; focus
        // 5 lies within 0..10 and is kept.
        assertEquals(ManualExposure(true, iso = 3200, shutterNs = 1_000L, focusDistance = 5f), clampManual(m, caps()))
        // Without manual focus the focus distance is dropped; without caps nothing changes.
        assertNull(clampManual(m, caps(minFocus = 0f)).focusDistance)
        assertEquals(m, clampManual(m, null))
    }

    @Test fun presetsAreClampedToTheCamera() {
        val night = presetExposure(Preset.NIGHT_SKY, caps())
        assertEquals(1600, night.iso)
        // The preset's 8 s night shutter is cut to this camera's 1 s maximum.
        assertEquals(1_000_000_000L, night.shutterNs)
        assertEquals(WbMode.LOCK, night.wbMode)
        assertTrue(night.enabled)
        // Whatever ISO the preset asks for, the result must lie in 400..800, and here it is 400.
        assertEquals(400, presetExposure(Preset.CITY_SKYLINE, caps(iso = 400..800)).iso)
    }

    @Test fun descriptorKeyNamesPhysicalStreams() {
        // With a physical stream the key is id/physicalId; without one it is the id alone.
        assertEquals("0/2", CameraDescriptor("0", "2", "Rear", Facing.REAR, caps()).key)
        assertEquals("1", CameraDescriptor("1", null, "Front", Facing.FRONT, caps()).key)
    }

    @Test fun eventResolutionRules() {
        assertEquals(0, EventResolution.FHD.clampTail(0, 5, 5))
        assertEquals(20, EventResolution.FHD.clampTail(20, 5, 5))
        // 400 MB at FHD holds 128 s: pads of 5 + 5 leave 118.
        assertEquals(118, EventResolution.FHD.clampTail(500, 5, 5))
        // Pads win over a budget smaller than them.
        assertEquals(0, EventResolution.UHD.clampTail(10, 30, 30, budgetBytes = 1L))
        assertEquals(1920 to 1080, EventResolution.pickClosest(EventResolution.FHD.area, listOf(640 to 480, 1920 to 1080, 3840 to 2160)))
        // Target 0 picks the smallest area; 640x480 and 480x640 tie, and the first listed is
        // returned.
        assertEquals(640 to 480, EventResolution.pickClosest(0, listOf(640 to 480, 480 to 640)))
        // Long.MAX_VALUE still selects the largest size, so an extreme target orders sizes
        // correctly.
        assertEquals(50000 to 50000, EventResolution.pickClosest(Long.MAX_VALUE, listOf(640 to 480, 50000 to 50000)))
        assertNull(EventResolution.pickClosest(1, emptyList()))
        assertEquals(EventResolution.QHD, EventResolution.fromKey("QHD"))
        // Unknown keys and null fall back to FHD.
        assertEquals(EventResolution.FHD, EventResolution.fromKey("8K"))
        assertEquals(EventResolution.FHD, EventResolution.fromKey(null))
    }

    @Test fun previewCoverScale() {
        assertEquals(1920f / 1080f, PreviewTransform.coverScale(1080f, 1920f, 1080f, 1080f), 1e-6f)
        // A zero view dimension gives the neutral scale 1.
        assertEquals(1f, PreviewTransform.coverScale(100f, 100f, 0f, 10f), 0f)
        assertFalse(PreviewTransform.cropsToView(PreviewFraming.ORIGINAL))
        assertTrue(PreviewTransform.cropsToView(PreviewFraming.RATIO_9_16))
    }
}
