/*
 * Composable overlay widgets for a detection monitor: a HUD with the trigger state and numeric
 * readings, an arm-mode chip with a dropdown, a banner for a finished series, an arm/disarm toggle
 * button and event thumbnail cards. Apart from the selector's own menu-open flag, each widget
 * keeps no state. It draws the values it is given and reports taps through callbacks, so the
 * caller owns the mode, count, armed flag and dismissal. DetectionHud uses stateLabel to turn a
 * TriggerState into localized text.
 */
package com.torbenix.ui.preview

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torbenix.R
import com.torbenix.detect.ArmMode
import com.torbenix.detect.TriggerState

/** Short human-readable label for the current trigger state. */
@Composable
fun stateLabel(state: TriggerState): String = stringResource(
    when (state) {
        // The when has no else branch, so any new TriggerState value needs its own branch here
        // before this compiles.
        TriggerState.IDLE -> R.string.state_idle
        TriggerState.ARMING -> R.string.state_arming
        TriggerState.ARMED -> R.string.state_armed
        TriggerState.TRIGGERED -> R.string.state_triggered
        TriggerState.COOLDOWN -> R.string.state_cooldown
        TriggerState.ERROR -> R.string.state_error
    }
)

/**
 * HUD showing live detection telemetry: current state, signal, baseline,
 * threshold, and buffer/event stats.
 */
@Composable
fun DetectionHud(state: HudState, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xCC0B0E14))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Only TRIGGERED gets the amber colour, the same one the banner and the Arm button use.
        // Every other state, including ERROR, is drawn in the same blue.
        val stateColor = if (state.state == TriggerState.TRIGGERED)
            Color(0xFFFFD23A) else Color(0xFF7FB2FF)
        Text(
            stateLabel(state.state),
            color = stateColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Signal, baseline and threshold are rounded to whole numbers by "%.0f", so 127.6
            // shows as "128" and 127.4 as "127". Small differences between signal and threshold
            // can therefore look equal on screen.
            HudStat(stringResource(R.string.hud_signal), "%.0f".format(state.luma))
            HudStat(stringResource(R.string.hud_baseline), "%.0f".format(state.baseline))
            HudStat(stringResource(R.string.hud_threshold), "%.0f".format(state.threshold))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Buffer fill and event count are shown through plain string conversion, with no
            // rounding or formatting.
            HudStat(stringResource(R.string.hud_buffer), "${state.bufferFill}")
            HudStat(stringResource(R.string.hud_events), "${state.triggerCount}")
        }
    }
}

/**
 * The grey label sits beside a white monospace value. Fixed-width digits keep the row from
 * shifting as numbers change, and bottom alignment lines up the two font sizes along their lower
 * edge.
 */
@Composable
private fun HudStat(label: String, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Bottom) {
        Text(label, color = Color(0xFF8B949E), fontSize = 11.sp)
        Text(value, color = Color.White, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
    }
}

/**
 * Arm-mode chip + dropdown. Picks how many events to capture per arm:
 * Once / Count(5) / Count(10) / Count(100) / Continuous.
 */
@Composable
fun ArmModeSelector(
    mode: ArmMode,
    count: Int,
    onSelect: (ArmMode, Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered only for this composition. Anything that ends it starts the menu closed again.
    var expanded by remember { mutableStateOf(false) }
    val label = when (mode) {
        ArmMode.ONCE -> stringResource(R.string.mode_once)
        // Only COUNT shows the number. ONCE and CONTINUOUS labels ignore count even though it is
        // still passed in.
        ArmMode.COUNT -> stringResource(R.string.mode_events, count)
        ArmMode.CONTINUOUS -> stringResource(R.string.mode_continuous)
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        AssistChip(
            onClick = { expanded = true },
            label = { Text("${stringResource(R.string.mode_label)}: $label") },
            colors = AssistChipDefaults.assistChipColors(
                containerColor = Color(0xCC161B24),
                labelColor = Color.White,
            ),
        )
        // Each item calls onSelect and then closes the menu. The selector never changes mode
        // itself, so the label updates only when the parent passes the new mode and count back in.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // ONCE passes the current count through unchanged, so an earlier choice survives. For
            // example, with COUNT 10 active, picking Once reports (ONCE, 10).
            DropdownMenuItem(
                text = { Text(stringResource(R.string.mode_once)) },
                onClick = { onSelect(ArmMode.ONCE, count); expanded = false },
            )
            // The only counts offered are the fixed presets 5, 10 and 100.
            DropdownMenuItem(
                text = { Text(stringResource(R.string.mode_events, 5)) },
                onClick = { onSelect(ArmMode.COUNT, 5); expanded = false },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.mode_events, 10)) },
                onClick = { onSelect(ArmMode.COUNT, 10); expanded = false },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.mode_events, 100)) },
                onClick = { onSelect(ArmMode.COUNT, 100); expanded = false },
            )
            // Like ONCE, this keeps the current count, so switching from "100 events" to
            // Continuous reports (CONTINUOUS, 100).
            DropdownMenuItem(
                text = { Text(stringResource(R.string.mode_continuous)) },
                onClick = { onSelect(ArmMode.CONTINUOUS, count); expanded = false },
            )
        }
    }
}

/** Banner shown over the preview when an armed series finishes (tap to dismiss). */
@Composable
fun SeriesCompleteBanner(
    seriesCount: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // clickable comes before padding, so the padded margin is also part of the tap target. The
    // banner never hides itself: onDismiss must remove it.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xF0FFD23A))
            .clickable(onClick = onDismiss)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no content description because the text beside it already carries the
        // message.
        Icon(
            Icons.Filled.CheckCircle,
            contentDescription = null,
            tint = Color(0xFF1A1400),
        )
        Text(
            stringResource(R.string.series_complete, seriesCount),
            color = Color(0xFF1A1400),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Prominent Arm / Disarm button. Arm is yellow, Disarm is red. */
@Composable
fun ArmButton(armed: Boolean, onToggle: () -> Unit, modifier: Modifier = Modifier) {
    // Armed shows red with white text, because tapping disarms. Unarmed shows yellow with dark
    // text. The button only calls onToggle, so armed must come back from the caller to flip the
    // look.
    val container = if (armed) Color(0xFFDA3633) else Color(0xFFFFD23A)
    val content = if (armed) Color.White else Color(0xFF1A1400)
    Button(
        onClick = onToggle,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(
            containerColor = container,
            contentColor = content,
        ),
    ) {
        // The text names the action a tap will perform, not the current state.
        Text(
            stringResource(if (armed) R.string.monitor_disarm else R.string.monitor_arm),
            fontWeight = FontWeight.Bold,
        )
    }
}

/** A small thumbnail card for a captured event, with its index. */
@Composable
fun EventThumbnail(bitmap: Bitmap, index: Int, modifier: Modifier = Modifier, onClick: (() -> Unit)? = null) {
    // The clickable modifier is added only when onClick is non-null, so a thumbnail without a
    // handler gets no ripple or touch handling.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xCC0B0E14))
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Crop fills the 72 dp square, so images that are not square lose their edges. The Bitmap
        // is converted again on each recomposition.
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(6.dp)),
            contentScale = ContentScale.Crop,
        )
        // The index is formatted into the string exactly as given, with no offset applied here.
        Text(
            stringResource(R.string.event_captured, index),
            modifier = Modifier.padding(top = 4.dp),
            color = Color.White,
            fontSize = 10.sp,
        )
    }
}
