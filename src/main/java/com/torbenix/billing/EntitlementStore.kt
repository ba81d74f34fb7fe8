package com.torbenix.billing

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the **active** premium entitlement itself, so it survives an app kill.
 */
private val Context.entitlementDataStore by preferencesDataStore(name = "torbenix_entitlement")

class EntitlementStore(private val context: Context) {

    /** Whether the user currently holds active premium. */
    val entitled: Flow<Boolean> =
        context.entitlementDataStore.data.map { it[ENTITLED] ?: false }

    /** Which path granted entitlement. Empty if none. */
    val source: Flow<String> =
        context.entitlementDataStore.data.map { it[SOURCE] ?: "" }

    // Both keys are written in one edit, so a reader never sees the flag set while the source is
    // still stale.
    suspend fun grant(source: String) {
        context.entitlementDataStore.edit {
            it[ENTITLED] = true
            it[SOURCE] = source
        }
    }

    // The source is cleared along with the flag, so [source] reads empty whenever [entitled] is
    // false.
    suspend fun revoke() {
        context.entitlementDataStore.edit {
            it[ENTITLED] = false
            it[SOURCE] = ""
        }
    }

    // These key names are what is stored on disk. Renaming one drops the saved value on existing
    // installs.
    companion object {
        val ENTITLED = booleanPreferencesKey("premium_entitled")
        val SOURCE = stringPreferencesKey("premium_source")
    }
}
