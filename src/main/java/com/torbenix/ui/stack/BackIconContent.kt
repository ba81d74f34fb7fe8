/*
 * Supplies the back button as an object of the composable function type, so it fits any
 * @Composable () -> Unit slot.
 */
package com.torbenix.ui.stack

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torbenix.R

/**
 * Back button that calls onBack; its accessibility label comes from R.string.action_back.
 */
internal class BackIconContent(private val onBack: () -> Unit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // stringResource looks the label up during composition, so it follows the current
        // configuration.
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, stringResource(R.string.action_back)) }
    }
}
