/*
 * Persists the chosen camera key in a Preferences DataStore: setSelected writes it in a suspend
 * edit, and selectedKey re-emits on each change, giving null until a key is stored.
 */
package com.torbenix.camera

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate keeps one DataStore per process for this file name.
 */
internal val Context.cameraDataStore: DataStore<Preferences> by preferencesDataStore(name = "torbenix_camera")

class CameraSelectionStore(private val context: Context) {

    val selectedKey: Flow<String?> = context.cameraDataStore.data.map { it[KEY] }

    suspend fun setSelected(key: String) {
        context.cameraDataStore.edit { it[KEY] = key }
    }

    companion object {
        private val KEY = stringPreferencesKey("selected_camera_key")
    }
}
