/*
 * Composable formatter that inserts a count into the settings_frames_count string resource, so it
 * can only be called during composition.
 */
package com.torbenix.ui.settings

import androidx.compose.runtime.Composable
import com.torbenix.R

internal object IntChooserRowFrames : @Composable (Int) -> String {
    @Composable
    override fun invoke(n: Int): String =
        androidx.compose.ui.res.stringResource(R.string.settings_frames_count, n)
}
