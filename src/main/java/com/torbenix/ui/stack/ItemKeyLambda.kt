/*
 * Turns a key function of index and file into a function of index alone by looking the file up in
 * items.
 */
package com.torbenix.ui.stack

import java.io.File
import kotlin.jvm.internal.Lambda

private class ItemKeyLambda(
    private val key: (Int, File) -> Any,
    private val items: List<File>,
) : Lambda<Any>(1),
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
