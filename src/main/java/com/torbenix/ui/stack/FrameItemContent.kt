/*
 * Draws one frame thumbnail for a list index by reading that file, working out its selected, base
 * and focused flags from the view model, and passing remembered toggle and tap actions to
 * FrameThumb.
 */
package com.torbenix.ui.stack

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import java.io.File

private class FrameItemContent(
    private val items: List<File>,
    private val vm: StackViewModel,
    private val isOverlay: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val file = items[index]
        val selected = index in vm.recipe.selectedIndices
        val isBase = isOverlay && index == vm.recipe.baseIndex
        val isFocused = index == vm.focusedIndex
        val onToggle = remember(vm, index) {
            ToggleFrameAction(vm, index)
        }
        // isOverlay is a key because FrameTapAction branches on it; without it, a mode change
        // would keep the old tap behaviour.
        val onTap = remember(isOverlay, vm, index) {
            FrameTapAction(isOverlay, vm, index)
        }
        FrameThumb(file, selected, isBase, isFocused, onToggle, onTap)
    }
}
