/*
 * Shows the saved capture events held by the view model. It shows a spinner while `loading` is
 * true, an empty-state message when there are no items, and otherwise a lazy list. Each row sits
 * inside a swipe-to-dismiss box. Swiping right toggles the favorite flag and the row springs back.
 * Swiping left deletes the event unless it is a favorite. The swipe background is chosen from the
 * current drag direction and favorite flag, so it matches what `confirmValueChange` will allow.
 * Tapping a row passes its event id to `onOpenEvent`.
 */
package com.torbenix.ui.captures

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torbenix.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Browse / manage saved lightning events: list, open, favorite, delete. Swipe a row to favorite /
 * unfavorite (right) or delete (left — only unprotected events, so favorites are really safe).
 */
@Composable
fun CapturesScreen(
    onBack: () -> Unit,
    onOpenEvent: (String) -> Unit,
    model: CapturesViewModel = viewModel(),
) {
    // Keyed on `Unit`, so `refresh` runs once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.captures_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color(0xFF0B0E14),
                    navigationIconContentColor = Color.White,
                    titleContentColor = Color.White,
                ),
            )
        },
        containerColor = Color.Black,
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize().background(Color.Black)) {
            // The branches are checked in order, so the spinner replaces the list while `loading`
            // is true, even if `items` still holds earlier results.
            when {
                model.loading -> CircularProgressIndicator(
                    Modifier.align(Alignment.Center),
                    color = Color(0xFFFFD23A),
                )
                model.items.isEmpty() -> Text(
                    stringResource(R.string.captures_empty),
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = Color(0xFF8B949E),
                )
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keying by event id keeps each row's swipe state and `toggled` flag tied to
                    // its event when rows are removed or reordered, and lets `animateItem` animate
                    // the change. LazyColumn needs these keys to be unique, so two events with the
                    // same id would make it fail.
                    items(model.items, key = { it.event.id }) { item ->
                        SwipeableCaptureRow(
                            item = item,
                            onOpen = { onOpenEvent(item.event.id) },
                            onDelete = { model.delete(item.event.id) },
                            onToggleFavorite = { model.toggleFavorite(item.event.id) },
                            modifier = Modifier.animateItem(),
                        )
                    }
                }
            }
        }
    }
}

/** One row, wrapped in a swipe-to-dismiss: right = toggle favorite (reversible), left = delete. */
@Composable
private fun SwipeableCaptureRow(
    item: CaptureItem,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    onToggleFavorite: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `rememberSwipeToDismissBoxState` keeps the first `confirmValueChange` lambda, so it reads
    // these updated holders rather than captured values. Without them, after a right swipe
    // favorites an event, a left swipe would still see the old `false` and delete it.
    val currentFavorite by rememberUpdatedState(item.event.favorite)
    val currentOnToggleFavorite by rememberUpdatedState(onToggleFavorite)
    val currentOnDelete by rememberUpdatedState(onDelete)
    // confirmValueChange runs on every drag step past the threshold, so one swipe toggles once: the
    // flag clears when the row is back at rest.
    var toggled by remember { mutableStateOf(false) }
    val state = rememberSwipeToDismissBoxState(
        confirmValueChange = { value ->
            when (value) {
                // Returning `false` stops the state from settling at `StartToEnd`, so the row
                // snaps back. The `toggled` guard makes repeated calls during one drag flip the
                // favorite only once.
                SwipeToDismissBoxValue.StartToEnd -> {
                    if (!toggled) { toggled = true; currentOnToggleFavorite() }
                    false // keep row
                }
                // For a favorite this returns `false`, so the row springs back and nothing is
                // deleted. Otherwise `delete` is requested before `true` lets the row slide off.
                SwipeToDismissBoxValue.EndToStart ->
                    if (currentFavorite) false else { currentOnDelete(); true } // protected: deny
                SwipeToDismissBoxValue.Settled -> false
            }
        },
    )
    // Keyed on `state`, so it restarts only when the row gets a new swipe state. For example, the
    // user drags right past the threshold and wiggles, and only the first confirm toggles. When
    // the row is released and `dismissDirection` returns to `Settled`, the flag clears so the next
    // swipe can toggle again.
    LaunchedEffect(state) {
        snapshotFlow { state.dismissDirection }.collect { if (it == SwipeToDismissBoxValue.Settled) toggled = false }
    }
    // The background reads `state.dismissDirection`, so it recomposes as the drag changes side. It
    // uses `currentFavorite`, so its label tracks the latest favorite flag.
    SwipeToDismissBox(
        state = state,
        modifier = modifier,
        backgroundContent = { SwipeBackground(state.dismissDirection, currentFavorite) },
    ) {
        CaptureRow(item, onOpen)
    }
}

/**
 * Draws the panel revealed under a dragged row. A right drag shows an outlined star with the
 * unfavorite label if the event is already a favorite, and a filled star with the favorite label
 * if not. A left drag shows either a protected notice or a red delete panel. At rest it draws an
 * empty box.
 */
@Composable
private fun SwipeBackground(direction: SwipeToDismissBoxValue, isFavorite: Boolean) {
    when (direction) {
        SwipeToDismissBoxValue.StartToEnd -> SwipeAction(
            color = Color(0xFF3A2F00),
            alignment = Alignment.CenterStart,
            icon = if (isFavorite) Icons.Outlined.StarBorder else Icons.Filled.Star,
            tint = Color(0xFFFFD23A),
            label = stringResource(
                if (isFavorite) R.string.captures_unfavorite else R.string.captures_favorite,
            ),
        )
        // This mirrors the favorite check in `confirmValueChange`, so a protected event shows why
        // the left swipe will bounce back instead of showing a delete action.
        SwipeToDismissBoxValue.EndToStart -> if (isFavorite) {
            SwipeAction(
                color = Color(0xFF20242C),
                alignment = Alignment.CenterEnd,
                icon = Icons.Filled.Star,
                tint = Color(0xFFFFD23A),
                label = stringResource(R.string.captures_protected),
            )
        } else {
            SwipeAction(
                color = Color(0xFF8C1D18),
                alignment = Alignment.CenterEnd,
                icon = Icons.Filled.Delete,
                tint = Color.White,
                label = stringResource(R.string.captures_delete),
            )
        }
        SwipeToDismissBoxValue.Settled -> Box(Modifier.fillMaxSize())
    }
}

/**
 * Fills the whole row area with a rounded colored panel and aligns its icon and label to the edge
 * the swipe uncovers. `label` serves as both the visible text and the icon's content description.
 */
@Composable
private fun SwipeAction(
    color: Color,
    alignment: Alignment,
    icon: ImageVector,
    tint: Color,
    label: String,
) {
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp))
            .background(color)
            .padding(horizontal = 20.dp),
        contentAlignment = alignment,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, contentDescription = label, tint = tint)
            Text(label, color = tint, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * A clickable dark card that holds a 64 dp thumbnail square, a date line, a subtitle line, and a
 * star shown only for favorites.
 */
@Composable
private fun CaptureRow(item: CaptureItem, onOpen: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Color(0xFF0B0E14))
            .clickable(onClick = onOpen)
            .padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(64.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF161B24)),
        ) {
            // When `thumb` is null the square keeps only its dark background. `ContentScale.Crop`
            // fills the square and trims whatever does not fit the 1:1 frame.
            item.thumb?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        Column(Modifier, verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // `capturedAtMs` is read as milliseconds since the epoch and formatted in the device's
            // default time zone. For example, `0` becomes `1970-01-01 00:00:00` on a UTC device. A
            // new formatter is built on each recomposition of this row.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(Date(item.event.capturedAtMs))
            Text(date, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            // `frameCount` and `cameraLabel` are passed as the first and second format arguments,
            // so `captures_subtitle` must take its placeholders in that order.
            Text(
                stringResource(
                    R.string.captures_subtitle,
                    item.event.frameCount,
                    item.event.cameraLabel,
                ),
                color = Color(0xFF8B949E),
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The weighted spacer takes all leftover width, which pushes the star to the row's right
        // edge. Rows that are not favorites have no spacer and no star.
        if (item.event.favorite) {
            Spacer(Modifier.weight(1f))
            Icon(
                Icons.Filled.Star,
                contentDescription = stringResource(R.string.captures_favorite),
                tint = Color(0xFFFFD23A),
                modifier = Modifier.size(20.dp),
            )
        }
    }
}
