/*
 * UI tests of the settings screen. Rows are changed through clicks and menus, and the values are
 * then read back from SettingsStore and EntitlementStore. The tests also cover the location
 * permission behind geotagging and the premium gate, where premium choices are refused until a
 * generated promo code is redeemed or billing answers with a paid purchase. row, choose and redeem
 * are the small helpers every test builds on.
 */
package com.torbenix.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.BuildConfig
import org.robolectric.Shadows.shadowOf
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.billing.BillingStandIn
import com.torbenix.billing.EntitlementStore
import com.torbenix.billing.PromoCode
import com.torbenix.domain.CaptureFormat
import com.torbenix.settings.EventResolution
import com.torbenix.settings.SettingsStore
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest : AppTest() {

    /**
     * A getter: each read creates a new SettingsStore.
     */
    private val store get() = SettingsStore(app)

    private fun openSettings() {
        launch()
        clickDescription(R.string.preview_open_settings)
        compose.waitFor(hasText(text(R.string.settings_title)))
    }

    private fun row(label: String) {
        compose.waitFor(hasText(label))
        // Scroll first, since the row may lie below the visible part of the list.
        compose.onNodeWithText(label).performScrollTo().performClick()
        settle()
    }

    /** Opens a choice row's menu and picks [choice]. */
    private fun choose(title: Int, choice: String) {
        row(text(title))
        compose.waitFor(hasText(choice))
        // The choice text can appear more than once, e.g. in the row's summary and in the opened
        // menu; the last node is clicked.
        compose.onAllNodes(hasText(choice)).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        settle()
    }

    private fun redeem(code: String) {
        // The screen's only text field is the code input, and its text is replaced rather than
        // appended.
        compose.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(code)
        row(text(R.string.premium_redeem_apply))
    }

    @Test fun changedRowsAreWhatTheAppReadsAfterARestart() {
        openSettings()
        // Tapping the sound row switches sound off from its default.
        row(text(R.string.settings_sound_title))
        choose(R.string.settings_pre_frames_title, text(R.string.settings_frames_count, 4))
        choose(R.string.settings_format_title, text(R.string.format_png))
        // The 60 fps choice carries the max suffix in its label.
        choose(R.string.settings_fps_title, text(R.string.fps_value, 60) + " " + text(R.string.fps_max_suffix))
        // Leaving and reopening the screen checks that it shows the stored count of 4.
        back()
        clickDescription(R.string.preview_open_settings)
        compose.waitFor(hasText(text(R.string.settings_frames_count, 4)))
        assertFalse(await { store.soundEnabled.first() })
        assertEquals(4, await { store.preFrames.first() })
        assertEquals(CaptureFormat.PNG, await { store.captureFormat.first() })
        assertEquals(60, await { store.targetFps.first() })
        compose.waitFor(hasText(text(R.string.settings_version, BuildConfig.VERSION_NAME)))
    }

    @Test fun geotagAsksForLocationAndStaysOffWhenDenied() {
        openSettings()
        // Held so the permission result can be delivered to the running activity.
        val scenario = scenario!!
        row(text(R.string.settings_geotag_title))
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
            // Every requested permission is answered as denied.
            shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }),
            )
        }
        settle(300)
        // A denied request leaves geotagging off.
        assertFalse(await { store.geotagEnabled.first() })
        // Granted, the switch turns geotagging on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        back()
        clickDescription(R.string.preview_open_settings)
        row(text(R.string.settings_geotag_title))
        // With the permission held, the same tap turns geotagging on.
        waitUntil { await { store.geotagEnabled.first() } }
    }

    @Test fun premiumSettingsStayLockedUntilAValidCodeIsRedeemed() {
        openSettings()
        compose.waitFor(hasText(text(R.string.premium_status_free)))
        val qhd = text(R.string.res_qhd) + " · " + text(R.string.settings_resolution_pro)
        // While on the free tier, picking QHD and tapping the video row leave FHD and video off.
        choose(R.string.settings_resolution_title, qhd)
        row(text(R.string.settings_video_title))
        assertEquals(EventResolution.FHD, await { store.eventResolution.first() })
        assertFalse(await { store.saveVideo.first() })

        // Buying answers unpaid; an empty and a forged code are refused.
        row(text(R.string.premium_buy_title))
        // Applying with the field empty is refused.
        row(text(R.string.premium_redeem_apply))
        compose.waitFor(hasText(text(R.string.premium_redeem_invalid)))
        redeem("THP-00000000-00000000")
        compose.waitFor(hasText(text(R.string.premium_redeem_invalid)))
        assertFalse(await { EntitlementStore(app).entitled.first() })
        compose.waitFor(hasText(text(R.string.premium_status_free)))

        // A generated code is accepted in lower case too.
        redeem(PromoCode.generate(byteArrayOf(1, 2, 3, 4)).lowercase())
        compose.waitFor(hasText(text(R.string.premium_status_active)))
        // The entitlement records where it came from.
        assertEquals("promo", await { EntitlementStore(app).source.first() })
        choose(R.string.settings_resolution_title, qhd)
        row(text(R.string.settings_video_title))
        waitUntil { await { store.saveVideo.first() } }
        assertEquals(EventResolution.QHD, await { store.eventResolution.first() })
    }

    @Test fun aPaidPurchaseGrantsPremium() {
        // Sets the billing answer to paid before the screen opens.
        BillingStandIn.answerPaidForTest(true)
        openSettings()
        row(text(R.string.premium_buy_title))
        compose.waitFor(hasText(text(R.string.premium_status_active)))
        assertEquals("purchase", await { EntitlementStore(app).source.first() })
    }
}
