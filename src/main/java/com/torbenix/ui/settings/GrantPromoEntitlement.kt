package com.torbenix.ui.settings

import com.torbenix.billing.EntitlementStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Grants the promo entitlement; the grant runs in [NonCancellable] so it completes even if the caller is cancelled. **/
internal class GrantPromoEntitlement(
    private val entitlementStore: EntitlementStore,
) : suspend (CoroutineScope) -> Unit {
    /**
     * withContext suspends until grant returns, so invoke completes only after the "promo" grant
     * call has finished.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        withContext(NonCancellable) { entitlementStore.grant("promo") }
    }
}
