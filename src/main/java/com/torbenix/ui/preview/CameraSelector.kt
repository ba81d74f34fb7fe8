/*
 * Shows a dropdown chip for choosing a camera, plus two ways to render a short text summary of a
 * camera's capabilities. CameraSelector keeps only whether its menu is open. The caller owns the
 * selection and must pass the new `selected` back in after onSelect fires. CapabilityRow and
 * capabilitySummary both build a " • "-joined line from the descriptor's capabilities through
 * string resources, and formatShort supplies the capture-mode label.
 */
package com.torbenix.ui.preview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.torbenix.R
import com.torbenix.domain.CameraDescriptor
import com.torbenix.domain.CaptureFormat

@Composable
fun CameraSelector(
    cameras: List<CameraDescriptor>,
    selected: CameraDescriptor?,
    onSelect: (CameraDescriptor) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with remember, so the flag survives recomposition but resets whenever this composable
    // leaves the composition.
    var open by remember { mutableStateOf(false) }

    // 标签去掉 “Rear ” / “Front ” 前缀；未选择相机时显示占位文字。
    val shortLabel = selected?.label
        ?.removePrefix("Rear ")
        ?.removePrefix("Front ")
        ?: stringResource(R.string.preview_select_camera)

    // The Box gives the DropdownMenu an anchor, so the menu drops from the chip's top-start
    // corner.
    Box(modifier, contentAlignment = Alignment.TopStart) {
        AssistChip(
            onClick = { open = true },
            label = { Text(shortLabel, overflow = TextOverflow.Ellipsis, maxLines = 1) },
            leadingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            colors = AssistChipDefaults.assistChipColors(),
        )
        // Dismissing by tapping outside only closes the menu and never calls onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Menu items show the full label, unlike the chip. Picking one reports it before
            // closing the menu. An empty list opens an empty menu.
            cameras.forEach { d ->
                DropdownMenuItem(
                    text = { Text(d.label) },
                    onClick = {
                        onSelect(d)
                        open = false
                    }
                )
            }
        }
    }
}

/** Per-camera capability summary; surfaces what each ID actually offers. */
@Composable
fun CapabilityRow(
    camera: CameraDescriptor,
    format: CaptureFormat?,
    modifier: Modifier = Modifier,
) {
    val caps = camera.capabilities
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The mode line appears only when a format is given. Otherwise the column holds just the
        // capability line.
        if (format != null) {
            Text(
                text = stringResource(R.string.cap_mode, format.formatShort()),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // listOfNotNull drops the RAW entry when it is unsupported, so a manual-sensor camera
        // without RAW yields two parts: the manual text and the ID text.
        Text(
            text = listOfNotNull(
                stringResource(if (caps.manualSensor) R.string.cap_manual else R.string.cap_no_manual),
                if (caps.rawSupported) stringResource(R.string.cap_raw_capable) else null,
                stringResource(R.string.cap_id, camera.key),
            ).joinToString(" • "),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun CaptureFormat.formatShort(): String = when (this) {
    CaptureFormat.JPEG -> stringResource(R.string.format_jpeg)
    CaptureFormat.PNG -> stringResource(R.string.format_png)
    CaptureFormat.RAW -> stringResource(R.string.format_raw)
    CaptureFormat.JPEG_RAW -> stringResource(R.string.format_jpeg_raw)
    CaptureFormat.PNG_RAW -> stringResource(R.string.format_png_raw)
}

/** One-line capability summary of a camera. */
@Composable
internal fun capabilitySummary(descriptor: CameraDescriptor): String {
    val caps = descriptor.capabilities
    val manual = stringResource(if (caps.manualSensor) R.string.cap_manual else R.string.cap_no_manual)
    val raw = if (caps.rawSupported) stringResource(R.string.cap_raw_capable) else null
    // Uses the smallest focal length, so [4.2, 6.0] gives 4.2. An empty list gives null, and
    // listOfNotNull then drops the entry.
    val focal = caps.focalLengthsMm.minOrNull()?.let { stringResource(R.string.cap_focal_length_mm, it) }
    return listOfNotNull(
        manual,
        raw,
        focal,
        stringResource(R.string.cap_id, descriptor.key),
    ).joinToString(" • ")
}
