package com.torbenix.ui.stack

/** In Overlay mode pressing the image sets it as the base photo; otherwise it sets focus. */
internal class FrameTapAction(
    private val isOverlay: Boolean,
    private val vm: StackViewModel,
    private val index: Int,
) : () -> Unit {
    /**
     * isOverlay is fixed at construction, so a mode change needs a new instance.
     */
    override fun invoke() =
        if (isOverlay) vm.setBase(index) else vm.focusFrame(index)
}
