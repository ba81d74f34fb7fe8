/*
 * Wraps StackViewModel.setExposure as a (Float) -> Any? function, casting the stored receiver,
 * which must be a StackViewModel.
 */
package com.torbenix.ui.stack

import kotlin.jvm.internal.FunctionReferenceImpl

private class ExposureSetter(receiver: Any) :
    FunctionReferenceImpl(1, receiver, StackViewModel::class.java, "setExposure", "setExposure(F)V", 0),
    (Float) -> Any? {
    override fun invoke(exposure: Float) = (receiver as StackViewModel).setExposure(exposure)
}
