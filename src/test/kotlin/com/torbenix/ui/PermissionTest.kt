/*
 * UI tests of the camera permission path. A launch without the grant asks for CAMERA only. A
 * simulated denial shows the denied text and a button that opens the app's system settings page,
 * and a device without cameras shows the no-camera message.
 */
package com.torbenix.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PermissionTest : AppTest() {

    @Test fun deniedCameraShowsTheDeniedTextAndTheWayToSettings() {
        val scenario = launch(grantCamera = false)
        compose.waitFor(hasText(text(R.string.perm_camera_rationale)))
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
            // Feeds a denied CAMERA result back through the activity's result dispatch, using the
            // request code and the permission names and results extras.
            shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
                Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED)),
            )
        }
        settle()
        compose.waitFor(hasText(text(R.string.perm_camera_denied)))
        click(R.string.perm_open_app_settings)
        scenario.onActivity { activity ->
            val next = shadowOf(activity).nextStartedActivity
            // The settings button must launch the application details settings screen.
            assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.action)
        }
    }

    @Test fun noCameraShowsNoCamera() {
        launch(cameras = false)
        compose.waitFor(hasText(text(R.string.preview_no_camera)))
    }
}
