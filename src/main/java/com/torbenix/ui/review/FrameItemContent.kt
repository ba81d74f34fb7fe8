/*
 * Renders the thumbnail at one list index, marking it as selected or as a keeper from the view
 * model's state.
 */
package com.torbenix.ui.review

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

internal class FrameItemContent(
    private val items: List<File>,
    private val vm: ReviewViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        FrameThumb(
            frameFile = file,
            isSelected = index == vm.selectedIndex,
            isKeeper = index in vm.keepers,
            onClick = remember(vm, index) { { vm.select(index) } }
        )
    }
}
