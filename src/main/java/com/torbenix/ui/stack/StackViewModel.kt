package com.torbenix.ui.stack

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Rect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torbenix.R
import com.torbenix.processing.BlendMode
import com.torbenix.processing.StackRecipe
import com.torbenix.processing.Stacker
import com.torbenix.storage.EventStore
import com.torbenix.storage.MediaStoreSaver
import com.torbenix.storage.StoredEvent
import com.torbenix.storage.StoredFrameMeta
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State holder for the Stacking Lab. Loads an event, owns the recipe and the
 * preview render (debounced, generation-guarded), and exports the full-res
 * result. All rendering is delegated to [Stacker]; this only orchestrates.
 */
class StackViewModel(app: Application) : AndroidViewModel(app) {

    var event by mutableStateOf<StoredEvent?>(null)
        private set
    var frames by mutableStateOf<List<File>>(emptyList())
        private set
    var frameMeta by mutableStateOf<List<StoredFrameMeta>>(emptyList())
        private set
    var recipe by mutableStateOf(StackRecipe())
        private set
    var focusedIndex by mutableStateOf(0)      // the frame used for per-frame ops
        private set
    var preview by mutableStateOf<Bitmap?>(null)
        private set
    var previewing by mutableStateOf(false)
        private set
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
    var exportPng by mutableStateOf(false)
        private set

    fun chooseExportPng(value: Boolean) { exportPng = value }

    private val store = EventStore(app)
    private var eventId: String? = null
    private var previewJob: Job? = null
    private var previewGen = 0
    private var previewSampleSize = 1     // bitmap decode downsample for the live preview

    fun load(id: String) {
        // Repeat calls with the same id keep the current recipe and edits instead of resetting
        // them.
        if (eventId == id) return
        eventId = id
        viewModelScope.launch {
            val e = store.get(id)
            event = e
            frames = store.frameFiles(id)
            frameMeta = store.frameMeta(id)

            // Start with the keepers curation, or every frame if none chosen, with the
            // brightest frame as the base.
            val selected = store.keepers(id).ifEmpty { frames.indices.toSet() }
            // The upper bound is held at 0 or more, so an empty frame list still gives the valid
            // range 0..0. Without this, coerceIn would throw.
            val brightest = (e?.brightestIndex ?: 0).coerceIn(0, (frames.size - 1).coerceAtLeast(0))
            focusedIndex = brightest
            recipe = StackRecipe(selectedIndices = selected, baseIndex = brightest)

            // Aim live previews at ~720px on the long edge.
            val longEdge = maxOf(e?.width ?: 0, e?.height ?: 0)
            previewSampleSize = if (longEdge > 0) {
                // Example: a 4000px long edge gives ceil(4000 / 720) = 6, which Stacker decodes as 4,
                // so the preview is 1000px. A 1440px edge gives 2, so it is 720px.
                ceil(longEdge / 720.0).toInt().coerceAtLeast(1)
            } else 1
            refreshPreview()
        }
    }

    // --- recipe editing (each mutation refreshes the preview) ---

    fun toggleFrame(index: Int) {
        val set = recipe.selectedIndices.toMutableSet()
        // add returns false when the index is already present, so the call toggles it out.
        if (!set.add(index)) set.remove(index)
        // The base must always be a selected frame.
        val base = if (recipe.baseIndex in set) recipe.baseIndex else (set.minOrNull() ?: recipe.baseIndex)
        // Keep the focused frame meaningful: prefer where the user just tapped, then
        // keep focus if still selected, else move to the smallest survivor.
        focusedIndex = when {
            index in set -> index
            focusedIndex in set -> focusedIndex
            else -> set.minOrNull() ?: focusedIndex
        }
        update(recipe.copy(selectedIndices = set, baseIndex = base))
    }

    fun focusFrame(index: Int) { focusedIndex = index }

    fun setBase(index: Int) {
        focusedIndex = index
        // The index is added to the selection so the base is always a selected frame.
        update(recipe.copy(baseIndex = index, selectedIndices = recipe.selectedIndices + index))
    }

    fun setMode(mode: BlendMode) = update(recipe.copy(blendMode = mode))

    fun setExposure(value: Float) = update(recipe.copy(exposureComp = value))

    /** Sets the focused frame's weight, replacing any previous weight for it. */
    fun setWeight(value: Float) {
        val next = recipe.perFrameWeight + (focusedIndex to value)
        update(recipe.copy(perFrameWeight = next))
    }

    fun setCropSquare(enabled: Boolean) {
        val e = event ?: return
        val crop = if (enabled) {
            val side = minOf(e.width, e.height)
            // This is a centered square crop. Example: 4000x3000 gives side 3000 and Rect(500, 0,
            // 3500, 3000).
            Rect((e.width - side) / 2, (e.height - side) / 2,
                (e.width - side) / 2 + side, (e.height - side) / 2 + side)
        } else null
        update(recipe.copy(crop = crop))
    }

    private fun update(new: StackRecipe) {
        recipe = new
        refreshPreview()
    }

    private fun refreshPreview() {
        previewJob?.cancel()
        // Cancelling the job alone is not enough, since a render that is already running can still
        // finish. The generation number lets the coroutine tell whether a newer request has
        // replaced it.
        val gen = ++previewGen
        // The generation is bumped before this early return, so an in-flight render from an
        // earlier recipe is discarded when it finishes.
        if (recipe.selectedIndices.isEmpty() || frames.isEmpty()) {
            previewing = false
            preview?.recycle(); preview = null
            return
        }
        previewing = true
        previewJob = viewModelScope.launch {
            delay(120) // debounce rapid toggles/sliders
            val bmp = try {
                Stacker.render(frames, recipe, previewSampleSize)
            } catch (_: Throwable) { null }
            // A newer edit started while we were rendering — discard this result.
            if (gen != previewGen) { bmp?.recycle(); return@launch }
            if (bmp != null) {
                val old = preview
                preview = bmp              // Image observes the new bitmap
                // If the render returns the same bitmap instance, recycling the old one would free
                // the bitmap that was just published.
                if (old != bmp) old?.recycle()
            } else {
                preview?.recycle(); preview = null
                message = getApplication<Application>().getString(R.string.stack_render_failed)
            }
            previewing = false
        }
    }

    override fun onCleared() {
        previewJob?.cancel()
        preview?.recycle()
        preview = null
        super.onCleared()
    }

    /** Renders at full resolution and writes the stacked image to the gallery. */
    fun export(png: Boolean = false) {
        // Ignores a second export while one is running.
        if (busy) return
        val e = event ?: return
        busy = true
        viewModelScope.launch {
            val saved = withContext(Dispatchers.IO) {
                // Sample size 1 gives a full-resolution render. A render failure becomes null and
                // reports the export as failed.
                val out = try { Stacker.render(frames, recipe, 1) } catch (_: Throwable) { null }
                    ?: return@withContext null
                val base = MediaStoreSaver.stillName(e.cameraLabel) + "_stack"
                val uri = if (png) {
                    MediaStoreSaver.savePng(getApplication(), base) { stream ->
                        out.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    }
                } else {
                    ByteArrayOutputStream().let { buf ->
                        out.compress(Bitmap.CompressFormat.JPEG, 95, buf)
                        MediaStoreSaver.saveJpeg(getApplication(), buf.toByteArray(), base)
                    }
                }
                out.recycle()
                uri
            }
            busy = false
            message = getApplication<Application>().getString(
                if (saved != null) R.string.stack_exported else R.string.stack_export_failed
            )
        }
    }
}
