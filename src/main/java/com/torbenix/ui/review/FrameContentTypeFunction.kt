package com.torbenix.ui.review

import java.io.File

internal class FrameContentTypeFunction(private val items: List<File>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; all frames share one content type.
        items[index]
        // Null as the content type treats every frame as the same kind.
        return null
    }
}
