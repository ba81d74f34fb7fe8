/*
 * Maps each index in items to null, the same value for every index.
 */
package com.torbenix.ui.stack

import java.io.File
import kotlin.jvm.internal.Lambda

private class ContentTypeLambda(private val items: List<File>) : Lambda<Any?>(1), (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indices outside items throw here.
        items[index]
        return null
    }
}
