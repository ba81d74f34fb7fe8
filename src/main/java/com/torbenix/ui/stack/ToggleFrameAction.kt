/*
 * Binds toggleFrame to one frame index as a no-argument callback.
 */
package com.torbenix.ui.stack

internal class ToggleFrameAction(private val vm: StackViewModel, private val index: Int) : () -> Unit {
    override fun invoke() = vm.toggleFrame(index)
}
