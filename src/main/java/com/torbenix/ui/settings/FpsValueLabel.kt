/*
 * Composable label formatter that inserts the integer into the fps_value string resource, so it
 * can only be called during composition.
 */
package com.torbenix.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.torbenix.R

internal object FpsValueLabel : @Composable (Int) -> String {
    @Composable
    override fun invoke(value: Int): String = stringResource(R.string.fps_value, value)
}
