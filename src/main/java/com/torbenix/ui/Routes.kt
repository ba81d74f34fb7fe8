/*
 * Templated constants register destinations, and the functions fill their eventId placeholder to
 * navigate.
 */
package com.torbenix.ui

object Routes {
    const val PREVIEW = "preview"
    const val SETTINGS = "settings"
    const val CAPTURES = "captures"
    const val REVIEW = "review/{eventId}"

    fun review(eventId: String) = "review/$eventId"

    const val STACK = "stack/{eventId}"
    fun stack(eventId: String) = "stack/$eventId"
}
