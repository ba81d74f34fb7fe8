/*
 * Holds one event's frames, frame rate and label, and on run passes them to EventVideoSaver.save
 * under a name that MediaStoreSaver.stillName derives from the label.
 */
package com.torbenix.ui.preview

import android.app.Application

import com.torbenix.capture.CapturedFrame
import com.torbenix.storage.EventVideoSaver
import com.torbenix.storage.MediaStoreSaver

class PreviewViewModelHandleEventTask(
    private val app: Application,
    private val frames: List<CapturedFrame>,
    private val fps: Int,
    private val label: String,
) {
    /**
     * Calls the saver directly, so run returns only when save returns.
     */
    fun run() {
        EventVideoSaver.save(
            app,
            frames,
            fps,
            MediaStoreSaver.stillName(label),
        )
    }
}
