/*
 * Provides a help icon button for a RowScope slot whose click sets the shared showHelp state to
 * true; nothing here sets it back to false, so closing help is left to whatever reads that state.
 */
package com.torbenix.ui.stack

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.torbenix.R

internal class HelpIconContent(private val showHelp: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Keyed on the holder, so a new holder gets a click lambda that writes to it.
        IconButton(onClick = remember(showHelp) {{ showHelp.value = true }}) {
            // The stack_help_open string serves as the icon's accessibility label.
            Icon(Icons.Default.HelpOutline, stringResource(R.string.stack_help_open))
        }
    }
}
