/*
 * UI tests of camera selection and recovery. Choosing a camera through the picker stores its key
 * in CameraSelectionStore and shows its capability line. A disconnect from the shadow
 * CameraManager shows an error that clears once the camera is reopened.
 */
package com.torbenix.ui

import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.camera.CameraSelectionStore
import kotlinx.coroutines.flow.first
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class CameraTest : AppTest() {

    @Test fun theChosenCameraIsKeptAndShown() {
        launch()
        // The clickable Rear node opens the camera choices.
        compose.onNode(hasText("Rear") and hasClickAction()).performClick()
        settle()
        compose.onNodeWithText("Front").performClick()
        settle()
        // The front camera has no physical id, so its stored key is just "1".
        waitUntil { await { CameraSelectionStore(app).selectedKey.first() } == "1" }
        val front = listOf(text(R.string.cap_no_manual), text(R.string.cap_focal_length_mm, 2.2f), text(R.string.cap_id, "1"))
        // The capability parts are joined with a bullet separator into one line.
        compose.waitFor(hasText(front.joinToString(" • ")))
    }

    @Test fun aLostCameraShowsTheMessageUntilItIsReopened() {
        launch()
        settle(300)
        shadowOf(app.getSystemService(CameraManager::class.java)).triggerDisconnect()
        compose.waitFor(hasText(text(R.string.error_camera_lost)))
        waitUntil { compose.gone(hasText(text(R.string.error_camera_lost))) }
    }
}
