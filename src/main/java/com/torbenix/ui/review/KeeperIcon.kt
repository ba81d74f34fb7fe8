/*
 * Draws the keeper marker: a filled gold star when isKeeper is true, otherwise a white outlined
 * star.
 */
package com.torbenix.ui.review

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.torbenix.R

internal class KeeperIcon(private val isKeeper: Boolean) {
    @Composable
    operator fun invoke() {
        Icon(
            if (isKeeper) Icons.Filled.Star else Icons.Outlined.StarBorder,
            contentDescription = stringResource(R.string.review_keeper),
            tint = if (isKeeper) Color(0xFFFFD23A) else Color.White
        )
    }
}
