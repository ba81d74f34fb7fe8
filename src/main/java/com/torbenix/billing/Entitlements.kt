package com.torbenix.billing

/**
 * In-memory mirror of the current entitlement. Code that can't collect a Flow
 * reads [isEntitled] instead.
 *
 * While [ENFORCED] is `false` premium features are treated as unlocked for everyone.
 */
object Entitlements {

    /**
     * Volatile makes a write from one thread visible to readers on other threads without a lock.
     */
    @Volatile
    private var entitled: Boolean = false

    /** Whether the user currently holds active premium. */
    val isEntitled: Boolean get() = entitled

    /**
     * Whether premium is enforced at all. `true` = premium features require a real
     * entitlement.
     */
    val ENFORCED: Boolean = true

    /**
     * Whether premium features may be used right now: true while the toggle is off
     * (everyone is premium), otherwise follows the real entitlement.
     */
    val premiumUnlocked: Boolean get() = !ENFORCED || entitled

    /** Updated whenever the persisted entitlement changes. */
    fun setEntitled(value: Boolean) {
        // This changes only the in-memory copy. Nothing here writes to [EntitlementStore].
        entitled = value
    }
}
