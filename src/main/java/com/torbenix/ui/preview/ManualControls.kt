/*
 * Compose overlay controls for a camera preview: a Monitor/Photo toggle, an exposure tune button
 * with a compact readout, preset chips, a manual exposure panel and a capture button. None of
 * these composables holds state of its own. Each one draws from the values passed in and reports
 * edits through callbacks, and the manual panel sends a copied ManualExposure to onChange for
 * every edit, so the caller owns the state and must feed the new value back in. Slider ranges come
 * from CameraCapabilities, and the shutter slider works on a log scale. formatShutter gives the
 * tune readout, the shutter slider and the applied readback the same text.
 */
package com.torbenix.ui.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torbenix.R
import com.torbenix.domain.AppliedExposure
import com.torbenix.domain.CameraCapabilities
import com.torbenix.domain.ManualExposure
import com.torbenix.domain.Preset
import com.torbenix.domain.WbMode

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Translucent backdrop (ARGB alpha 0xCC) shared by the tune button and the manual panel so both
 * read as one overlay.
 */
private val PANEL_BG = Color(0xCC0B0E14)

/** Monitor | Photo segmented toggle. */
@Composable
fun ModeBar(
    photoMode: Boolean,
    onSelect: (photo: Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xCC161B24))
            .padding(3.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Monitor is the selected segment whenever photoMode is false, and only this segment gets
        // the bolt badge. Each segment reports a fixed Boolean, so tapping the one already
        // selected still calls onSelect.
        ModeSegment(stringResource(R.string.mode_monitor), selected = !photoMode, showBolt = true) { onSelect(false) }
        ModeSegment(stringResource(R.string.mode_photo), selected = photoMode) { onSelect(true) }
    }
}

/**
 * One pill of the mode bar. clickable comes before padding in the modifier chain, so the whole
 * padded pill is the touch target, not just the text.
 */
@Composable
private fun ModeSegment(label: String, selected: Boolean, showBolt: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (selected) Color(0xFFFFD23A) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(label, color = if (selected) Color(0xFF1A1400) else Color.White,
            fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (showBolt) {
            Box(
                Modifier.size(18.dp).clip(CircleShape).background(Color(0xFF0A0D13)),
                contentAlignment = Alignment.Center,
            ) { Text("⚡", fontSize = 11.sp) }
        }
    }
}

/** Tune icon with the ISO / shutter readout (or the auto label) underneath. */
@Composable
fun ExposureTuneButton(open: Boolean, onToggle: () -> Unit, manual: ManualExposure, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon turns yellow while the panel is open, and onToggle leaves open/closed tracking
        // to the caller.
        IconButton(onClick = onToggle,
            modifier = Modifier.clip(CircleShape).background(PANEL_BG)) {
            Icon(Icons.Filled.Tune, contentDescription = stringResource(R.string.mode_exposure),
                tint = if (open) Color(0xFFFFD23A) else Color(0xFFB0B6BE))
        }
        // The numeric readout needs both enabled and an ISO. A missing shutter time shows as —.
        val readout = if (manual.enabled && manual.iso != null)
            "${manual.iso} ${manual.shutterNs?.let { formatShutter(it) } ?: "—"}"
        else stringResource(R.string.exposure_auto_short)
        Text(readout, color = Color(0xFFB0B6BE), fontSize = 10.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * The first three chips map to fixed Preset values, while the last one calls onAuto instead of
 * passing a preset.
 */
@Composable
fun PresetChips(onPreset: (Preset) -> Unit, onAuto: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        PresetChip(stringResource(R.string.preset_night_sky)) { onPreset(Preset.NIGHT_SKY) }
        PresetChip(stringResource(R.string.preset_city_skyline)) { onPreset(Preset.CITY_SKYLINE) }
        PresetChip(stringResource(R.string.preset_distant_storm)) { onPreset(Preset.DISTANT_STORM) }
        PresetChip(stringResource(R.string.manual_auto)) { onAuto() }
    }
}

@Composable
private fun PresetChip(label: String, onClick: () -> Unit) {
    AssistChip(
        onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        colors = AssistChipDefaults.assistChipColors(containerColor = Color(0xCC161B24), labelColor = Color.White),
    )
}

/**
 * Manual ISO / shutter / focus / white-balance panel, driven by the camera's
 * advertised [CameraCapabilities]. Without manual sensor support only a note
 * is shown. Values from [applied] are shown as a readout when present.
 */
@Composable
fun ManualPanel(
    manual: ManualExposure,
    capabilities: CameraCapabilities?,
    applied: AppliedExposure?,
    onChange: (ManualExposure) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(PANEL_BG)
            .padding(12.dp)
            .width(220.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Returning from the Column lambda leaves only the note in the panel, so nothing after
        // this line runs when capabilities are still null or manual sensor control is unsupported.
        if (capabilities == null || !capabilities.manualSensor) {
            Text(stringResource(R.string.manual_no_manual), color = Color(0xFFB0B6BE), fontSize = 12.sp)
            return@Column
        }

        // Header + enable toggle.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.manual_title), color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Only enabled changes here, so the ISO, shutter and focus values survive switching
            // off and back on.
            Switch(checked = manual.enabled, onCheckedChange = { onChange(manual.copy(enabled = it)) })
        }

        // ISO
        capabilities.isoRange?.let { isoRange ->
            val lo = isoRange.first
            val hi = isoRange.last
            // A missing ISO shows as the lowest supported value, and a stored value outside the
            // range is clamped. With a range of 100..3200 and iso null, the slider sits at 100.
            val cur = (manual.iso ?: lo).coerceIn(lo, hi).toFloat()
            // The slider is disabled until the switch is on. A move rounds the float to a whole
            // ISO.
            SliderRow(
                label = stringResource(R.string.manual_iso),
                value = cur,
                range = lo.toFloat()..hi.toFloat(),
                enabled = manual.enabled,
                formatted = "${cur.roundToInt()}",
                onChange = { v -> onChange(manual.copy(iso = v.roundToInt(), enabled = true)) },
            )
        }

        // Shutter — log-scaled slider position.
        capabilities.exposureTimeRangeNs?.let { timeRange ->
            val lo = timeRange.first
            val hi = timeRange.last
            // Clamping lo to at least 1 keeps ln away from zero, where it would be negative
            // infinity.
            val logLo = ln(maxOf(lo, 1L).toDouble())
            val logHi = ln(maxOf(hi, 2L).toDouble())
            val curNs = (manual.shutterNs ?: lo).coerceIn(lo, hi)
            // Maps the exposure time to a 0..1 position on a log scale. For a range of
            // 1,000..1,000,000,000 ns and a current 1,000,000 ns, (ln 1e6 − ln 1e3) / (ln 1e9 − ln
            // 1e3) = 3/6 = 0.5, so the knob sits mid-track.
            val curT = ((ln(curNs.toDouble().coerceAtLeast(1.0)) - logLo) / (logHi - logLo)).toFloat().coerceIn(0f, 1f)
            // The slider works in 0..1, and onChange inverts the mapping with exp. In the example
            // above, 0.5 gives exp(ln 1e3 + 0.5·ln 1e6) = 1,000,000 ns, shown as 1/1000s. The
            // result is truncated to Long and clamped back into the camera range.
            SliderRow(
                label = stringResource(R.string.manual_shutter),
                value = curT,
                range = 0f..1f,
                enabled = manual.enabled,
                formatted = formatShutter(curNs),
                onChange = { t ->
                    val ns = exp(logLo + t * (logHi - logLo)).toLong()
                    onChange(manual.copy(shutterNs = ns.coerceIn(lo, hi), enabled = true))
                },
            )
        }

        // Focus — 0 = ∞. Lenses without manual focus get a note instead of a slider.
        val minFocus = capabilities.minFocusDistance ?: 0f
        if (capabilities.supportsManualFocus) {
            // A null focus distance is treated as 0, which the label shows as ∞.
            val cur = (manual.focusDistance ?: 0f).coerceIn(0f, minFocus)
            SliderRow(
                label = stringResource(R.string.manual_focus),
                value = cur,
                range = 0f..minFocus,
                enabled = manual.enabled,
                formatted = if (cur <= 0f) "∞" else "%.1f".format(cur),
                onChange = { v -> onChange(manual.copy(focusDistance = v, enabled = true)) },
            )
        } else {
            Text(stringResource(R.string.manual_no_focus), color = Color(0xFF8B949E), fontSize = 11.sp)
        }

        // White balance
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.manual_wb), color = Color(0xFF8B949E), fontSize = 12.sp, modifier = Modifier.weight(1f))
            // The white-balance chips replace only wbMode and leave enabled untouched, unlike the
            // sliders, which also set enabled to true.
            WbChip(stringResource(R.string.manual_wb_auto), manual.wbMode == WbMode.AUTO) {
                onChange(manual.copy(wbMode = WbMode.AUTO))
            }
            WbChip(stringResource(R.string.manual_wb_lock), manual.wbMode == WbMode.LOCK) {
                onChange(manual.copy(wbMode = WbMode.LOCK))
            }
        }

        // Readback of the exposure the camera applied.
        applied?.let {
            // A missing shutter time in the readback shows as —.
            val shut = it.shutterNs?.let { ns -> formatShutter(ns) } ?: "—"
            // A missing ISO is passed to the format string as 0.
            Text(
                stringResource(R.string.manual_applied, it.iso ?: 0, shut),
                color = Color(0xFFFFD23A), fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            )
        }
    }
}

@Composable
private fun WbChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label, fontSize = 11.sp) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF161B24), labelColor = Color.White,
            selectedContainerColor = Color(0xFF2A3340), selectedLabelColor = Color(0xFFFFD23A),
        ),
    )
}

/**
 * Shared label/value/slider block. The label takes the spare width so the monospaced value stays
 * right-aligned. onChange gets the raw slider float, and each caller does its own rounding or log
 * mapping.
 */
@Composable
private fun SliderRow(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>,
    enabled: Boolean, formatted: String, onChange: (Float) -> Unit,
) {
    Column {
        Row {
            Text(label, color = Color(0xFF8B949E), fontSize = 11.sp, modifier = Modifier.weight(1f))
            Text(formatted, color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // Clamping here keeps the Slider from ever getting a value outside valueRange, whatever
        // the caller computed.
        Slider(
            value = value.coerceIn(range.start, range.endInclusive),
            onValueChange = onChange,
            valueRange = range,
            enabled = enabled,
        )
    }
}

/** Large white capture button; the inner disc is highlighted while busy. */
@Composable
fun ShutterButton(enabled: Boolean, busy: Boolean, onCapture: () -> Unit, modifier: Modifier = Modifier) {
    // While busy the button is disabled, so extra taps do not call onCapture. It then uses the
    // translucent white disabled colour.
    Button(
        onClick = onCapture,
        enabled = enabled && !busy,
        shape = CircleShape,
        modifier = modifier.size(72.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF1A1400),
            disabledContainerColor = Color(0x66FFFFFF),
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // A 56dp disc inside the 72dp button leaves an 8dp white ring. Zero content padding keeps
        // the default button padding from shrinking the disc.
        Box(
            Modifier.size(56.dp).clip(CircleShape)
                .background(if (busy) Color(0xFFFFD23A) else Color.White),
            contentAlignment = Alignment.Center,
        ) { }
    }
}

/**
 * Durations of one second or more show as seconds with one decimal, so 2,500,000,000 ns gives
 * 2.5s. Shorter ones show as a rounded reciprocal, so 4,000,000 ns is 0.004 s, which gives 1/250s.
 */
private fun formatShutter(ns: Long): String {
    val s = ns / 1_000_000_000.0
    return if (s >= 1.0) "%.1fs".format(s) else "1/${(1.0 / s).roundToInt()}s"
}
