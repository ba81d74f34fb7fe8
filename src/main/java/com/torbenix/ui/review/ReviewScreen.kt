/*
 * Renders the review screen for one captured event: a large view of the selected frame with a
 * keeper toggle, a strip of frame thumbnails, and a metadata panel with save buttons. All shared
 * state lives in ReviewViewModel, which the screen reads as Compose state and calls on each tap,
 * so any change in the model redraws the screen. Loading is keyed on eventId, and once the model
 * reports the event as discarded the screen calls onBack. The help and delete-confirmation flags
 * are local remembered state, passed as holders to the top bar actions so those actions can set
 * them. While help is open, it replaces the whole body inside the Scaffold.
 */
package com.torbenix.ui.review

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(
    eventId: String,
    onBack: () -> Unit,
    onOpenStack: () -> Unit = {},
    vm: ReviewViewModel = viewModel(),
) {
    // Keyed on eventId, so load runs once per id rather than on every recomposition; a new id
    // cancels the running effect and loads again.
    LaunchedEffect(eventId) { vm.load(eventId) }
    // Keyed on discarded, so this effect reruns when the flag changes; the first run with false
    // does nothing, and a switch to true calls onBack.
    LaunchedEffect(vm.discarded) {
        if (vm.discarded) onBack()
    }

    val snackbar = remember { SnackbarHostState() }
    // showSnackbar suspends until the snackbar is dismissed, and only then is message cleared.
    // Clearing it lets the same text be shown again later. A new message restarts the effect and
    // cancels the call that is still waiting.
    LaunchedEffect(vm.message) {
        vm.message?.let {
            snackbar.showSnackbar(it)
            vm.message = null
        }
    }

    // The MutableState holders are kept as values, not only as delegates, so that TopBarActions
    // can receive and set the same flags that the delegates below read here.
    val showHelpState = remember { mutableStateOf(false) }
    var showHelp by showHelpState
    val showDeleteConfirmState = remember { mutableStateOf(false) }
    var showDeleteConfirm by showDeleteConfirmState
    // Enabled only while help is showing, so a back press closes help first. Otherwise the press
    // goes to the next back handler.
    BackHandler(showHelp) { showHelp = false }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.review_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Text(stringResource(R.string.action_back)) }
                },
                // Help, stack, protect and delete (confirmed only for a protected event).
                actions = { TopBarActions(onOpenStack, vm, showHelpState, showDeleteConfirmState)(this) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B0E14),
                    titleContentColor = Color.White,
                    navigationIconContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = Color.Black,
    ) { inner: PaddingValues ->
        if (showHelp) {
            // Returning from the Scaffold content skips the frame body, so help replaces it fully.
            // The delete dialog sits outside the Scaffold and can still appear.
            ReviewHelp(onClose = { showHelp = false }, inner = inner)
            return@Scaffold
        }
        Column(
            modifier = Modifier
                .padding(inner)
                .fillMaxSize()
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // weight(1f) gives the preview all the height left after the strip and the metadata
            // panel are measured.
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                // Until the model has a current bitmap, a loading text stands in its place.
                vm.currentBitmap?.let { bmp ->
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                } ?: Text(stringResource(R.string.review_loading), color = Color.White)

                // The toggle acts on the selected index. Its icon comes from whether that same
                // index is already in keepers.
                IconButton(
                    onClick = { vm.toggleKeeper(vm.selectedIndex) },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .background(Color(0xCC0B0E14), RoundedCornerShape(24.dp)),
                ) {
                    KeeperIcon(vm.keepers.contains(vm.selectedIndex))()
                }
            }

            // Frame strip
            val stripState = rememberLazyListState()
            // Runs on every change of selectedIndex, whether it came from a thumbnail tap or from
            // the model, and passes the strip's list state to scrollToSelected.
            LaunchedEffect(vm.selectedIndex) {
                scrollToSelected(vm, stripState)
            }
            LazyRow(
                state = stripState,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFF0B0E14))
                    .padding(vertical = 8.dp),
                contentPadding = PaddingValues(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One list index ties frames, selection, keepers and brightestIndex together. For
                // example, with i = 3 selected and brightestIndex = 3, that thumb gets the yellow
                // border and the yellow bottom star.
                itemsIndexed(vm.frames) { i, frame ->
                    FrameThumb(
                        frameFile = frame,
                        isSelected = i == vm.selectedIndex,
                        isKeeper = i in vm.keepers,
                        bright = vm.event?.brightestIndex == i,
                        onClick = { vm.select(i) },
                    )
                }
            }

            MetadataPanel(vm)
        }
    }

    // Confirming closes the dialog before calling discard. The screen only leaves once the model
    // sets discarded and the effect above calls onBack.
    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDeleteConfirm = false; vm.discard() }) {
                    Text(stringResource(R.string.action_delete))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
            title = { Text(stringResource(R.string.review_delete_confirm_title)) },
            text = { Text(stringResource(R.string.review_delete_confirm_body)) },
        )
    }
}

/**
 * Draws one 56dp square thumbnail. The selected thumb gets a 2dp yellow border, others a 1dp grey
 * one. A white star at the top right marks a keeper, and a yellow star at the bottom right marks
 * the brightest frame; both can show at once.
 */
@Composable
internal fun FrameThumb(frameFile: File, isSelected: Boolean, isKeeper: Boolean, onClick: () -> Unit, bright: Boolean = false) {
    val file = frameFile
    val selected = isSelected
    // Keyed on the file path, so each file is decoded once and decoded again only when the path
    // changes. inSampleSize 8 divides each side by 8, so a 4000×3000 frame decodes at 500×375. Any
    // Throwable, including running out of memory, gives null, and the box then stays empty apart
    // from its border.
    val bmp = remember(file.path) {
        try {
            val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
            BitmapFactory.decodeFile(file.absolutePath, opts)
        } catch (_: Throwable) { null }
    }
    Box(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(6.dp))
            .border(
                if (selected) 2.dp else 1.dp,
                if (selected) Color(0xFFFFD23A) else Color(0xFF30363D),
                RoundedCornerShape(6.dp),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        bmp?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
        if (isKeeper) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd).padding(2.dp).size(12.dp),
                tint = Color.White,
            )
        }
        if (bright) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                modifier = Modifier.align(Alignment.BottomEnd).padding(2.dp).size(12.dp),
                tint = Color(0xFFFFD23A),
            )
        }
    }
}

/**
 * Shows event fields and the selected frame's luma, then the save buttons. Which button is the
 * filled main action depends on whether any keepers exist.
 */
@Composable
private fun MetadataPanel(model: ReviewViewModel) {
    val event = model.event
    // getOrNull lets a selected index beyond frameMeta simply skip the luma row instead of
    // throwing.
    val meta = model.frameMeta.getOrNull(model.selectedIndex)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B0E14))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // With no event loaded yet, none of the event rows are drawn.
        event?.let {
            // Built on every recomposition and formatted with the device locale, so the date
            // separators stay fixed but the digits follow that locale.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            MetaRow(stringResource(R.string.review_captured_at), fmt.format(Date(it.capturedAtMs)))
            MetaRow(stringResource(R.string.review_camera), it.cameraLabel)
            MetaRow(stringResource(R.string.review_resolution), "${it.width}×${it.height}")
            // The frame number is shown 1-based: index 0 of 12 frames reads "1 / 12", with a star
            // added when it is also the brightest frame.
            MetaRow(stringResource(R.string.review_frame), "${model.selectedIndex + 1} / ${it.frameCount}" +
                if (model.selectedIndex == it.brightestIndex) "  ★" else "")
        }
        meta?.let {
            // Uses the default locale, so 42.37 shows as "42.4", or "42,4" in locales that use a
            // decimal comma.
            MetaRow(stringResource(R.string.review_luma), String.format("%.1f", it.luma))
        }

        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Without keepers, saving the current frame is the main action; otherwise saving the keepers is.
            if (model.keepers.isEmpty()) {
                // Disabled while the model is busy or before any bitmap is loaded, because there
                // is nothing to save yet.
                Button(
                    onClick = { model.saveCurrent() },
                    enabled = !model.busy && model.currentBitmap != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.review_save_current))
                }
            } else {
                OutlinedButton(
                    onClick = { model.saveCurrent() },
                    enabled = !model.busy && model.currentBitmap != null,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.review_save_current))
                }
                // Enabled only by busy, without needing a current bitmap. The keeper count fills
                // the string's format argument, for example 3 keepers gives the argument 3.
                Button(
                    onClick = { model.saveKeepers() },
                    enabled = !model.busy,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(stringResource(R.string.review_save_keepers, model.keepers.size))
                }
            }
        }
    }
}

/**
 * Puts the grey label at the start and the white monospace value at the end of a full-width row.
 */
@Composable
private fun MetaRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            color = Color(0xFF8B949E),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            value,
            color = Color.White,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * padding(inner) comes before verticalScroll, so the bars stay clear. The 20dp padding after it
 * scrolls along with the text.
 */
@Composable
private fun ReviewHelp(onClose: () -> Unit, inner: PaddingValues) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(inner)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.review_help_title), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.review_help_body), color = Color(0xFFC8CDD4), fontSize = 14.sp)
        Button(onClick = onClose, modifier = Modifier.padding(top = 4.dp)) {
            Text(stringResource(R.string.stack_help_close))
        }
    }
}
