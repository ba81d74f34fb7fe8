/*
 * Animates the list to the selected frame, and does nothing when there are no frames.
 */
package com.torbenix.ui.review

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToSelected(vm: ReviewViewModel, listState: LazyListState) {
    if (vm.frames.isEmpty()) return
    listState.animateScrollToItem(vm.selectedIndex)
}
