/*
 * Forwards a Float to StackViewModel.setWeight on the stored receiver; the cast throws for other
 * types.
 */
package com.torbenix.ui.stack

import kotlin.jvm.internal.FunctionReferenceImpl

private class WeightSetter(receiver: Any) :
    FunctionReferenceImpl(1, receiver, StackViewModel::class.java, "setWeight", "setWeight(F)V", 0),
    (Float) -> Any? {
    override fun invoke(weight: Float) = (receiver as StackViewModel).setWeight(weight)
}
