package com.torbenix.camera

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CameraSelectionStore(private val context: Context) {

    /**
     * Emits null until setSelected has stored a key.
     */
    val selectedKey: Flow<String?> = context.cameraDataStore.data.map { it[KEY] }

    suspend fun setSelected(key: String) {
        // Replaces any earlier selection; only one key is kept.
        context.cameraDataStore.edit { it[KEY] = key }
    }

    companion object {
        private val KEY = stringPreferencesKey("selected_camera_key")
    }
}
