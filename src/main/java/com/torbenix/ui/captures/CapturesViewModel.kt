/*
 * Holds the captures list and a loading flag as Compose state. The list is built from EventStore,
 * with a downsampled thumbnail of each event's brightest frame decoded on the IO dispatcher.
 * delete and toggleFavorite look items up in the in-memory list, so they do nothing until refresh
 * has filled it. Each edit updates the list first, then writes to the store in a coroutine.
 */
package com.torbenix.ui.captures

import android.app.Application
import android.graphics.BitmapFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torbenix.storage.EventStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CapturesViewModel(app: Application) : AndroidViewModel(app) {

    internal val store = EventStore(app)

    var items by mutableStateOf<List<CaptureItem>>(emptyList())
        private set

    var loading by mutableStateOf(true)
        private set

    fun refresh() {
        loading = true
        viewModelScope.launch {
            val metas = store.list()
            val loaded = withContext(Dispatchers.IO) {
                metas.map { ev ->
                    val files = store.frameFiles(ev.id)
                    // A missing brightest frame or a failed decode leaves thumb null instead of
                    // failing the whole load.
                    val thumb = files.getOrNull(ev.brightestIndex)?.let { f ->
                        runCatching {
                            // inSampleSize 8 decodes at one eighth of each side, so a 4000x3000
                            // frame becomes 500x375.
                            val opts = BitmapFactory.Options().apply { inSampleSize = 8 }
                            BitmapFactory.decodeFile(f.absolutePath, opts)
                        }.getOrNull()
                    }
                    CaptureItem(ev, thumb)
                }
            }
            items = loaded
            loading = false
        }
    }

    fun delete(id: String) {
        val it = items.firstOrNull { it.event.id == id } ?: return
        if (it.event.favorite) return // protect favorites from deletion
        items = items.filterNot { it.event.id == id }
        viewModelScope.launch { store.delete(id) }
    }

    fun toggleFavorite(id: String) {
        val it = items.firstOrNull { it.event.id == id } ?: return
        val newValue = !it.event.favorite
        items = items.map { c ->
            if (c.event.id != id) c else c.copy(event = c.event.copy(favorite = newValue))
        }
        viewModelScope.launch { store.setFavorite(id, newValue) }
    }
}
