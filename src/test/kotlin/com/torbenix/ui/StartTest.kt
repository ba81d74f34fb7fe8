/*
 * Checks the app's first start under Robolectric. It verifies that the preview opens with a rear
 * and a front camera to choose from. It also checks that premium unlocks at launch only when an
 * entitlement was stored beforehand.
 */
package com.torbenix.ui

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.billing.EntitlementStore
import com.torbenix.billing.Entitlements
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {

    @Test fun opensOnPreviewWithTheStandInCamerasListed() {
        launch()
        compose.waitFor(hasText(text(R.string.monitor_arm)))
        // The chip shows the selected (rear) camera; its menu lists both.
        compose.onNode(hasText("Rear") and hasClickAction()).performClick()
        settle()
        compose.waitFor(hasText("Front"))
    }

    @Test fun storedEntitlementIsMirroredAtColdStart() {
        // The grant is stored before launch, so only the start's own reading of the store can
        // unlock premium.
        await { EntitlementStore(app).grant("promo") }
        launch()
        waitUntil { Entitlements.premiumUnlocked }
    }

    @Test fun withoutEntitlementPremiumStaysLocked() {
        launch()
        // Waits 500 ms so that a wrongly made unlock would have time to show before the check.
        settle(500)
        assertFalse(Entitlements.premiumUnlocked)
    }
}
