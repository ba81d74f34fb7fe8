package com.torbenix.settings

import com.torbenix.billing.Entitlements

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Whether the user is entitled. Always `true` unless [Entitlements.ENFORCED]. */
val SettingsStore.isEntitled: Flow<Boolean>
    get() = isUnlocked.map { unlocked ->
        !Entitlements.ENFORCED || unlocked
    }
