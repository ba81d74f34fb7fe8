/*
 * Builds the exposure-stacking editor in Compose. StackScreen asks the model to load the event,
 * then reads everything it shows from StackViewModel: the preview bitmap, frame files, recipe,
 * focused index, export format, busy flag and message. It sends each edit back through the model's
 * methods, so the screen itself keeps only help visibility and the snackbar host. FrameThumb,
 * ModeChip and SliderRow are stateless pieces fed from those fields, and StackHelp replaces the
 * whole editor body while help is open. The blend mode decides how the frame strip behaves: in
 * OVERLAY mode thumbnails show the recipe selection and taps edit base frames, while in other
 * modes taps only move the focused frame whose weight the slider edits.
 */
package com.torbenix.ui.stack

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torbenix.R
import com.torbenix.processing.BlendMode
import java.io.File

/** Manual exposure stacking: live preview, frame strip, blend mode, weights, crop and export. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StackScreen(eventId: String, onBack: () -> Unit, model: StackViewModel = viewModel()) {
    // Keyed on eventId, so load runs when the screen first enters composition and again only if
    // the event id changes, not on every recomposition.
    LaunchedEffect(eventId) { model.load(eventId) }
    val snackbar = remember { SnackbarHostState() }
    // In-screen help instead of leaving the stack flow. BackHandler returns from help first.
    val showHelpState = remember { mutableStateOf(false) }
    // The MutableState holder stays in its own val because HelpIconContent receives the holder
    // itself, while this delegate reads and writes the same value for the rest of the screen.
    var showHelp by showHelpState
    // Enabled only while help is visible, so back closes help first; otherwise this handler is off
    // and back goes to whatever other handler is registered.
    BackHandler(enabled = showHelp) { showHelp = false }
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. Clearing it re-keys this effect with null, which does nothing, so the same
    // text can be posted again later.
    LaunchedEffect(model.message) { model.message?.let { snackbar.showSnackbar(it); model.message = null } }

    Scaffold(
        containerColor = Color.Black,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.stack_title)) },
                navigationIcon = { BackIconContent(onBack)() },
                actions = { HelpIconContent(showHelpState)(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B0E14), titleContentColor = Color.White,
                    navigationIconContentColor = Color.White, actionIconContentColor = Color.White),
            )
        },
    ) { inner ->
        if (showHelp) {
            // Returning from the Scaffold content lambda skips the preview, strip and controls, so
            // none of them are composed while help is shown.
            StackHelp(onDismiss = { showHelp = false }, padding = inner)
            return@Scaffold
        }
        // Recomputed on each recomposition. It drives the caption text, which thumbnails count as
        // selected, and what a tap or long press does.
        val isOverlay = model.recipe.blendMode == BlendMode.OVERLAY
        Column(
            modifier = Modifier.padding(inner).fillMaxSize().background(Color.Black),
        ) {
            // ---- Preview (fills remaining space) ----
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                // Copied to a local because a smart cast is not possible on another class's
                // property, and so the null check and the drawing see the same bitmap.
                val bmp = model.preview
                if (bmp != null) Image(
                    bitmap = bmp.asImageBitmap(), contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
                ) else Text(stringResource(R.string.stack_rendering), color = Color.White)
                // The spinner sits over the top-end corner on top of the current preview, so the
                // last rendered image stays visible while a new one is produced.
                if (model.previewing) {
                    CircularProgressIndicator(
                        Modifier.align(Alignment.TopEnd).padding(12.dp).size(22.dp),
                        color = Color(0xFFFFD23A))
                }
            }
            // ---- Caption: base-frame hint in overlay mode, frame hint otherwise ----
            Text(stringResource(if (isOverlay) R.string.stack_select_frames_base else R.string.stack_select_frames),
                color = Color(0xFF8B949E), fontSize = 11.sp,
                modifier = Modifier.padding(start = 12.dp, top = 6.dp))
            // ---- Frame selector strip: tap selects; long-press toggles a base frame in overlay mode ----
            LazyRow(
                modifier = Modifier.fillMaxWidth().background(Color(0xFF0B0E14)).padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Thumbs count as selected only in OVERLAY mode. In other modes all are unselected
                // and dimmed, and only the focused one stands out through its white border. Long
                // press does nothing outside OVERLAY mode.
                itemsIndexed(model.frames) { i, file ->
                    FrameThumb(
                        file = file, selected = isOverlay && i in model.recipe.selectedIndices,
                        showBadge = isOverlay && i in model.recipe.selectedIndices, highlighted = model.focusedIndex == i,
                        onClick = {
                            if (isOverlay) model.setBase(i) else model.focusFrame(i)
                        },
                        onLongClick = { if (isOverlay) model.toggleFrame(i) },
                    )
                }
            }
            // ---- Controls ----
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip is lit when the recipe's single blendMode equals its mode, so at most
                // one of these five is selected at a time.
                ModeChip(stringResource(R.string.stack_mode_lighten), model.recipe.blendMode == BlendMode.LIGHTEN) { model.setMode(BlendMode.LIGHTEN) }
                ModeChip(stringResource(R.string.stack_mode_screen), model.recipe.blendMode == BlendMode.SCREEN) { model.setMode(BlendMode.SCREEN) }
                ModeChip(stringResource(R.string.stack_mode_additive), model.recipe.blendMode == BlendMode.ADDITIVE) { model.setMode(BlendMode.ADDITIVE) }
                ModeChip(stringResource(R.string.stack_mode_average), model.recipe.blendMode == BlendMode.AVERAGE) { model.setMode(BlendMode.AVERAGE) }
                ModeChip(stringResource(R.string.stack_mode_overlay), model.recipe.blendMode == BlendMode.OVERLAY) { model.setMode(BlendMode.OVERLAY) }
            }
            Column(Modifier.padding(horizontal = 12.dp)) {
                // The label shows focusedIndex + 1, so the first frame reads as 1. The slider and
                // the text both use weightOf(focusedIndex), for example a weight of 0.5 shows
                // "0.50".
                SliderRow(
                    stringResource(R.string.stack_weight, model.focusedIndex + 1), model.recipe.weightOf(model.focusedIndex), 0f..1f,
                    "%.2f".format(model.recipe.weightOf(model.focusedIndex)),
                    model::setWeight,
                )
                // The slider position is clamped to 0.25–4, but the text formats the raw
                // exposureComp, so 2f reads "2.00×".
                SliderRow(stringResource(R.string.stack_exposure), model.recipe.exposureComp.coerceIn(0.25f, 4f), 0.25f..4f,
                    "%.2f×".format(model.recipe.exposureComp), model::setExposure)
                // ---- Crop + export format ----
                val autoCropActive = model.recipe.crop != null
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The crop chip is lit whenever any crop is set on the recipe, and tapping it
                    // passes the opposite of that state.
                    ModeChip(stringResource(R.string.stack_crop_square), autoCropActive) { model.setCropSquare(!autoCropActive) }
                    // Both format chips read the single exportPng boolean, so exactly one of JPEG
                    // and PNG is lit at a time.
                    ModeChip(stringResource(R.string.format_jpeg), !model.exportPng) { model.chooseExportPng(false) }
                    ModeChip(stringResource(R.string.format_png), model.exportPng) { model.chooseExportPng(true) }
                }
            }
            // Disabled while model.busy is true, and it exports in whichever format the chips
            // currently show.
            Button(onClick = { model.export(model.exportPng) }, enabled = !model.busy,
                modifier = Modifier.fillMaxWidth().padding(12.dp)) { Text(stringResource(R.string.stack_export)) }
        }
    }
}

/** A small square thumbnail with an optional "base" marker and a dim tint for non-selected frames. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun FrameThumb(
    file: File,
    selected: Boolean,
    showBadge: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // Remembered per file path, so each thumbnail decodes once. inSampleSize 8 shrinks each side
    // eightfold, so 4000×3000 becomes 500×375. A failed decode yields null and leaves only the
    // background and tint.
    val bmp = remember(file.path) {
        runCatching { BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = 8 }) }.getOrNull()
    }
    // The border is 2dp when selected and 1dp otherwise. For colour, highlighted (white) wins over
    // selected (yellow), which wins over the grey default.
    Box(
        Modifier.size(56.dp).clip(RoundedCornerShape(6.dp))
            .border(if (selected) 2.dp else 1.dp,
                if (highlighted) Color.White else if (selected) Color(0xFFFFD23A) else Color(0xFF30363D),
                RoundedCornerShape(6.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bmp != null) Image(bmp.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        // Unselected frames get a black overlay at alpha 0x99 (153 of 255, about 60%) drawn over
        // the image.
        if (!selected) Box(Modifier.fillMaxSize().background(Color(0x99000000)))
        // Drawn last so the badge sits above both the image and the dim overlay.
        if (showBadge) Text("B", Modifier.align(Alignment.BottomStart).padding(2.dp)
            .background(Color(0xFFFFD23A), RoundedCornerShape(3.dp)).padding(horizontal = 3.dp),
            color = Color(0xFF1A1400), fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * A FilterChip with fixed dark colours, where the selected state is shown by a lighter container
 * and a yellow label.
 */
@Composable
private fun ModeChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick,
        label = { Text(label, fontSize = 12.sp) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF161B24), labelColor = Color.White,
            selectedContainerColor = Color(0xFF2A3340), selectedLabelColor = Color(0xFFFFD23A)))
}

/**
 * A labelled slider row with the caller's formatted value text aligned to the right of the label.
 */
@Composable
private fun SliderRow(label: String, value: Float, range: ClosedFloatingPointRange<Float>, valueLabel: String, onValue: (Float) -> Unit) {
    Column {
        Row(verticalAlignment = Alignment.Top) {
            Text(label, Modifier.weight(1f), color = Color(0xFF8B949E), fontSize = 11.sp)
            Text(valueLabel, color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        // The value is clamped into the range before it reaches Slider, so an out-of-range model
        // value pins the thumb to an end. onValue only ever receives values inside the range.
        Slider(value = value.coerceIn(range.start, range.endInclusive), onValueChange = onValue, valueRange = range)
    }
}

/** Stack help, shown in-screen from the top bar action. */
@Composable
private fun StackHelp(onDismiss: () -> Unit, padding: PaddingValues) {
    // The background comes before padding(padding) so black also fills the area behind the bars.
    // The 20dp padding comes after verticalScroll, so it scrolls together with the text.
    Column(
        Modifier.fillMaxSize().background(Color.Black).padding(padding)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(stringResource(R.string.stack_help_title), color = Color.White, fontSize = 20.sp,
            fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.stack_help_body), color = Color(0xFFC8CDD4), fontSize = 14.sp)
        // Calls the same dismiss path as the back handler, returning to the editor body.
        Button(onClick = onDismiss, modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.stack_help_close))
        }
    }
}
