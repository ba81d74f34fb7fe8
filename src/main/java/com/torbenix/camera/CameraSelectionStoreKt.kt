@file:JvmName("CameraSelectionStoreKt")

package com.torbenix.camera

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * A single top-level delegate keeps one DataStore per file, as DataStore requires.
 */
internal val Context.cameraDataStore: DataStore<Preferences> by preferencesDataStore(name = "torbenix_camera")
