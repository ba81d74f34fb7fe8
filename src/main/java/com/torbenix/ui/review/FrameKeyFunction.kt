/*
 * Adapts a key function of index and file into a lookup by index alone.
 */
package com.torbenix.ui.review

import java.io.File

internal class FrameKeyFunction(private val key: (Int, File) -> Any, private val items: List<File>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
