package com.torbenix.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build

import com.torbenix.core.ThLog
import com.torbenix.domain.CameraCapabilities
import com.torbenix.domain.CameraDescriptor
import com.torbenix.domain.Facing

import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Enumerates the camera streams on the device and labels them.
 *
 * Logical multi-cameras are expanded into their physical lenses; each stream's focal length,
 * sensor size (-> 35mm-equivalent) and lens facing are read, streams are de-duplicated by lens,
 * and named by facing and zoom relative to that facing's base lens ("Rear ultra-wide 0.5×").
 */
class CameraEnumerator(context: Context) {

    private val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /** One raw camera stream before de-duplication/labelling. */
    private data class Raw(
        val logicalId: String,
        val physicalId: String?,        // null = the logical camera's own stream
        val characteristics: CameraCharacteristics,
        val facing: Facing,
        val focalMm: Float,             // shortest focal length
        val equivMm: Float,             // 35mm-equivalent focal length (0 if unknown)
        val pxArea: Long,               // sensor pixel-array area (resolution proxy)
    )

    /** All enumerable streams on the device, labelled and de-duplicated by physical lens. */
    fun enumerate(): List<CameraDescriptor> {
        val raw = collectCandidates()
        val deduped = dedupByLens(raw)
        val labelled = label(deduped)
        ThLog.i("Enumerated ${labelled.size} cameras: ${labelled.joinToString { it.label }}")
        return labelled
    }

    // ---- collection ----

    private fun collectCandidates(): List<Raw> {
        val out = mutableListOf<Raw>()
        for (id in cameraManager.cameraIdList) {
            // Cameras whose characteristics throw are skipped instead of failing the whole
            // enumeration.
            val ch = runCatching { cameraManager.getCameraCharacteristics(id) }.getOrNull() ?: continue
            val facing = facingOf(ch)
            val child = physicalIdsOf(ch)
            // A logical multi-camera contributes only its physical lenses, never its own stream.
            // Lenses without BACKWARD_COMPATIBLE are dropped.
            if (child.isNotEmpty()) {
                // Logical multi-camera: expand into its physical lenses.
                for (pid in child) {
                    val pch = runCatching { cameraManager.getCameraCharacteristics(pid) }.getOrNull() ?: continue
                    if (!backwardCompatible(pch)) continue
                    // A physical lens with no known facing inherits its logical camera's facing.
                    out += raw(id, pid, pch, facingOf(pch).orElse(facing))
                }
            } else if (backwardCompatible(ch)) {
                out += raw(id, null, ch, facing)
            }
        }
        return out
    }

    private fun raw(logicalId: String, physicalId: String?, ch: CameraCharacteristics, facing: Facing): Raw {
        // With several focal lengths the shortest is used. None gives 0, which marks the lens as
        // unknown for dedup and labelling.
        val focalMm = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull() ?: 0f
        return Raw(logicalId, physicalId, ch, facing, focalMm, equivFocal(ch, focalMm), pixelArea(ch))
    }

    // ---- de-duplication ----

    /**
     * Several streams can map to the SAME hardware lens, so streams are keyed by (facing,
     * focal-length) and only one stream is kept per known lens.
     */
    private fun dedupByLens(raws: List<Raw>): List<Raw> {
        // Focal lengths are keyed to 0.1 mm, so 4.38 and 4.42 both become 44 and count as one
        // lens.
        val groups = raws.groupBy { r -> r.facing to if (r.focalMm > 0f) (r.focalMm * 10).roundToInt() else null }
        val kept = mutableListOf<Raw>()
        for ((key, group) in groups) {
            if (key.second == null) {
                // Unknown focal length: can't key by lens, so keep everything (cannot prove duplicates).
                kept += group
                continue
            }
            // One lens per (facing,focal). Prefer the largest sensor, and on a tie the logical
            // camera's own stream over a physical one.
            val best = group.maxWith(compareBy<Raw> { it.pxArea }.thenBy { if (it.physicalId == null) 1 else 0 })
            kept += best
        }
        return kept
    }

    // ---- labelling ----

    /** Name streams by facing + equivalent focal length relative to that facing's BASE lens. */
    private fun label(raws: List<Raw>): List<CameraDescriptor> {
        val byFacing = raws.groupBy { it.facing }
        val out = mutableListOf<CameraDescriptor>()
        // Output order is fixed: rear, front, external, then unknown.
        for (facing in listOf(Facing.REAR, Facing.FRONT, Facing.EXTERNAL, Facing.UNKNOWN)) {
            val group = byFacing[facing] ?: continue
            val sorted = group.sortedBy { it.equivMm }
            // Base = the lens whose equivalent focal is nearest the familiar ~24mm "wide".
            val base = sorted.minByOrNull { kotlin.math.abs(it.equivMm - 24f) }
            val baseMm = base?.equivMm?.takeIf { it > 0f } ?: 0f
            val side = sideName(facing)
            for (r in sorted) {
                out += CameraDescriptor(
                    logicalId = r.logicalId,
                    physicalId = r.physicalId,
                    label = buildLabel(side, r, baseMm, single = sorted.size == 1),
                    facing = facing,
                    capabilities = capabilitiesOf(r.characteristics),
                )
            }
        }
        return out
    }

    private fun buildLabel(side: String, r: Raw, baseMm: Float, single: Boolean): String {
        // Single, unknown or unscaled streams get the bare side name, so labels can repeat within
        // a facing.
        if (single || baseMm <= 0f || r.equivMm <= 0f) return side
        // Example with base 26: 13 gives "ultra-wide 0.5×", 26 gives "wide 1×", 77 gives factor
        // 2.96, within 0.15 of 3, so "tele 3×".
        val factor = r.equivMm / baseMm
        val kind = when {
            factor < 0.9f -> "ultra-wide"
            factor < 1.5f -> "wide"
            else -> "tele"
        }
        // Factors below 1 always show one decimal. String.format uses the default locale, so the
        // separator may be a comma.
        val mag = if (factor < 1f) String.format("%.1f", factor) else if (kotlin.math.abs(factor - factor.roundToInt()) < 0.15f) factor.roundToInt().toString() else String.format("%.1f", factor)
        return "$side $kind $mag\u00d7"
    }

    private fun sideName(facing: Facing) = when (facing) {
        Facing.REAR -> "Rear"
        Facing.FRONT -> "Front"
        Facing.EXTERNAL -> "External"
        Facing.UNKNOWN -> "Camera"
    }

    // ---- characteristics readers ----

    private fun equivFocal(ch: CameraCharacteristics, focalMm: Float): Float {
        if (focalMm <= 0f) return 0f
        val size = ch.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        if (size == null) return focalMm
        val diag = hypot(size.width.toDouble(), size.height.toDouble()).toFloat()
        // 43.2666 mm is the diagonal of a 36x24 mm frame. Example: 4.38 mm on a 7.0 mm sensor
        // diagonal gives about 27 mm. Without a physical size the raw focal length is returned
        // unscaled.
        return if (diag <= 0f) focalMm else focalMm * 43.2666f / diag
    }

    /**
     * Multiplying as Long keeps large pixel arrays from overflowing Int.
     */
    private fun pixelArea(ch: CameraCharacteristics): Long =
        ch.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE)?.let { it.width.toLong() * it.height } ?: 0L

    private fun backwardCompatible(ch: CameraCharacteristics): Boolean =
        ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
            ?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) == true

    private fun capabilitiesOf(ch: CameraCharacteristics): CameraCapabilities {
        val caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: IntArray(0)
        fun has(c: Int) = caps.contains(c)
        val iso = ch.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val exp = ch.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val minFocus = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE)
        val calibration = ch.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION)
        return CameraCapabilities(
            has(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR),
            has(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW),
            ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.toList() ?: emptyList(),
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                has(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA),
            iso?.let { it.lower..it.upper },
            exp?.let { it.lower..it.upper },
            if (has(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)) minFocus else null,
            calibration != null && calibration != CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_UNCALIBRATED,
            has(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING),
        )
    }

    private fun physicalIdsOf(ch: CameraCharacteristics): Set<String> {
        // Physical camera ids need API 28. Below that every camera id is treated as a single
        // stream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return emptySet()
        val caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: return emptySet()
        if (!caps.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)) return emptySet()
        // A failure here counts as no physical lenses, so the logical stream itself is kept if it
        // is backward compatible.
        return runCatching { ch.physicalCameraIds }.getOrNull() ?: emptySet()
    }

    private fun facingOf(ch: CameraCharacteristics): Facing = when (ch.get(CameraCharacteristics.LENS_FACING)) {
        CameraCharacteristics.LENS_FACING_BACK -> Facing.REAR
        CameraCharacteristics.LENS_FACING_FRONT -> Facing.FRONT
        CameraCharacteristics.LENS_FACING_EXTERNAL -> Facing.EXTERNAL
        else -> Facing.UNKNOWN
    }

    /** [fallback] when this facing is unknown. */
    private fun Facing.orElse(fallback: Facing): Facing =
        if (this == Facing.UNKNOWN) fallback else this
}
