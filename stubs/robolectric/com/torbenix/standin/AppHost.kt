/*
 * STAND-IN: the start of the app on this machine. Robolectric is the host ("phone"): this launches
 * MainActivity with the stand-in camera, lets it settle and prints what the first screen shows
 * (the Compose semantics tree). It drives nothing the app does by itself. Run it with the start
 * command in the README.
 */
package com.torbenix.standin

import android.app.Application
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppHost {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Cameras and camera permission must exist before MainActivity launches, as Robolectric
        // has none of its own.
        StandInHost.prepare(ApplicationProvider.getApplicationContext<Application>())
        ActivityScenario.launch(MainActivity::class.java).use {
            StandInHost.settle(3000)
            compose.waitForIdle()
            val screen = compose.onAllNodes(isRoot()).printToString(Int.MAX_VALUE)
            println("==== TorbeNix: first screen ====\n$screen\n================================")
        }
    }
}
