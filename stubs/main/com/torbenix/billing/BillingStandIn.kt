/*
 * STAND-IN: this file stands in for the app store's billing service, which cannot be had here.
 * It answers every purchase as unpaid. Only a test's own call to [BillingStandIn.answerPaidForTest]
 * makes it answer paid.
 */
package com.torbenix.billing

/** Stand-in for the store's billing service: a purchase of premium answers whether it was paid. */
object BillingStandIn {

    /**
     * purchasePremium starts no flow and just returns this flag.
     */
    @Volatile
    private var paid = false

    /** Starts the premium purchase flow; true only when the store reports it paid. */
    suspend fun purchasePremium(): Boolean = paid

    /** For tests only: what the next purchases answer. */
    fun answerPaidForTest(value: Boolean) {
        paid = value
    }
}
