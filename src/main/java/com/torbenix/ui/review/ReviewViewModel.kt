/*
 * Loads one stored event into Compose state for review, lets the user browse its frames, mark
 * favourites and keepers, save frames to the media store, or delete the event. load must run
 * first: it sets eventId and fills frames, and most other calls read these. Each bitmap decode and
 * file read runs on Dispatchers.IO. Store writes, saves and delete run in viewModelScope, and the
 * busy flag stops a save or delete from starting while another is still running.
 */
package com.torbenix.ui.review

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torbenix.R
import com.torbenix.storage.EventStore
import com.torbenix.storage.MediaStoreSaver
import com.torbenix.storage.StoredEvent
import com.torbenix.storage.StoredFrameMeta
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ReviewViewModel(app: Application) : AndroidViewModel(app) {

    private val store = EventStore(app)
    /**
     * Stays null until load runs; while it is null, toggleFavorite and discard do nothing, and
     * toggleKeeper changes only local state.
     */
    private var eventId: String? = null

    var event by mutableStateOf<StoredEvent?>(null)
        private set
    var frames by mutableStateOf<List<File>>(emptyList())
        private set
    var frameMeta by mutableStateOf<List<StoredFrameMeta>>(emptyList())
        private set
    var selectedIndex by mutableStateOf(0)
        private set
    var keepers by mutableStateOf<Set<Int>>(emptySet())
        private set
    var favorite by mutableStateOf(false)
        private set
    var currentBitmap by mutableStateOf<Bitmap?>(null)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var discarded by mutableStateOf(false)
        private set

    fun load(id: String) {
        // Loading the same id again is skipped, so the current selection and keepers are not
        // reset.
        if (eventId == id) return
        eventId = id
        viewModelScope.launch {
            event = store.get(id)
            frames = store.frameFiles(id)
            frameMeta = store.frameMeta(id)
            keepers = store.keepers(id)
            favorite = store.isFavorite(id)
            // This runs after frames is set so the clamp uses the real frame count; with
            // brightestIndex 7 and 5 frames it gives 4, and with no frames it gives 0.
            selectedIndex = (event?.brightestIndex ?: 0).coerceIn(0, (frames.size - 1).coerceAtLeast(0))
            decodeSelected()
        }
    }

    fun toggleFavorite() {
        val id = eventId ?: return
        val next = !favorite
        // The state changes at once, before the store write in the coroutine finishes.
        favorite = next
        viewModelScope.launch { store.setFavorite(id, next) }
    }

    fun select(index: Int) {
        // Reselecting the current frame skips a second decode.
        if (index !in frames.indices || index == selectedIndex) return
        selectedIndex = index
        decodeSelected()
    }

    private fun decodeSelected() {
        val file = frames.getOrNull(selectedIndex) ?: return
        viewModelScope.launch {
            val bmp = withContext(Dispatchers.IO) {
                runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            }
            // A decode that finishes after a newer selection's is dropped.
            if (file == frames.getOrNull(selectedIndex)) currentBitmap = bmp
        }
    }

    fun toggleKeeper(index: Int) {
        val next = keepers.toMutableSet()
        // If add returns false the index was already present, so the call works as a toggle.
        if (!next.add(index)) next.remove(index)
        keepers = next
        val id = eventId ?: return
        viewModelScope.launch { store.setKeepers(id, next) }
    }

    fun saveCurrent() {
        val file = frames.getOrNull(selectedIndex) ?: return
        saveFrames(listOf(selectedIndex to file))
    }

    fun saveKeepers() {
        // With no keepers marked, only the selected frame is saved.
        val pairs = if (keepers.isEmpty()) {
            frames.getOrNull(selectedIndex)?.let { listOf(selectedIndex to it) }.orEmpty()
        } else {
            keepers.sorted().mapNotNull { i -> frames.getOrNull(i)?.let { i to it } }
        }
        saveFrames(pairs)
    }

    private fun saveFrames(targets: List<Pair<Int, File>>) {
        // Stops a second save or a discard from starting while a save is still running.
        if (targets.isEmpty() || busy) return
        busy = true
        viewModelScope.launch {
            val app = getApplication<Application>()
            val saved = withContext(Dispatchers.IO) {
                // The result counts only frames that were read and saved; a file that cannot be
                // read counts as a failure.
                targets.count { (index, file) ->
                    val bytes = runCatching { file.readBytes() }.getOrNull()
                        ?: return@count false
                    MediaStoreSaver.saveJpeg(app, bytes, displayName(index)) != null
                }
            }
            busy = false
            message = app.getString(R.string.review_saved, saved)
        }
    }

    fun discard() {
        val id = eventId ?: return
        if (busy) return
        busy = true
        viewModelScope.launch {
            store.delete(id)
            busy = false
            // Set only after store.delete has returned, so observers react after the delete.
            discarded = true
        }
    }

    private fun displayName(frameIndex: Int): String {
        val ev = event
        // For frame 7 this appends "_f007"; with no event loaded, the name uses "camera" and time
        // 0.
        return MediaStoreSaver.stillName(ev?.cameraLabel ?: "camera", ev?.capturedAtMs ?: 0L) + "_f%03d".format(frameIndex)
    }
}
