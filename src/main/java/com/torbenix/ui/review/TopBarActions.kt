/*
 * Supplies the review top bar's buttons for help, opening the stack, toggling protection and
 * deleting. The two MutableState flags belong to the caller, which shows the help and
 * delete-confirmation dialogs from them. Every button except help is disabled while vm.busy is
 * true.
 */
package com.torbenix.ui.review

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torbenix.R

internal class TopBarActions(
    private val onOpenStack: () -> Unit,
    private val vm: ReviewViewModel,
    private val showHelp: MutableState<Boolean>,
    private val showDeleteConfirm: MutableState<Boolean>
) {
@Composable
operator fun invoke(rowScope: RowScope) {
    // This button only sets the flag; the caller reads showHelp to show the help.
    IconButton(onClick = { showHelp.value = true }) {
        Icon(Icons.AutoMirrored.Filled.HelpOutline, stringResource(R.string.stack_help_open), Modifier.size(26.dp), tint = Color.White)
    }
    IconButton(onClick = onOpenStack,
        enabled = !vm.busy && vm.frames.isNotEmpty()) {
        Icon(Icons.Filled.GridView, stringResource(R.string.stack_open), Modifier.size(26.dp), tint = Color.White)
    }
    IconButton(onClick = vm::toggleFavorite,
        enabled = !vm.busy) {
        // The glyph, its description and its gold or white tint all follow vm.favorite, so one
        // toggle switches all three.
        Icon(
            if (vm.favorite) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = stringResource(if (vm.favorite) R.string.review_protected else R.string.review_protect),
            tint = if (vm.favorite) Color(0xFFFFD23A) else Color.White
        )
    }
    // A protected frame asks for confirmation before it is deleted.
    IconButton(onClick = { if (vm.favorite) showDeleteConfirm.value = true else vm.discard() },
        enabled = !vm.busy) {
        Icon(Icons.Filled.Delete, stringResource(R.string.action_delete), Modifier.size(26.dp), tint = Color.White)
    }
}
}
