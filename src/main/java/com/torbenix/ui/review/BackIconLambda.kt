/*
 * Wraps a back callback as a composable object: invoking it emits an icon button showing a white
 * 30 dp left chevron, and each click runs the callback given at construction.
 */
package com.torbenix.ui.review

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class BackIconLambda(private val onBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            Icon(Icons.Filled.ChevronLeft, null, Modifier.size(30.dp), tint = Color.White)
        }
    }
}
