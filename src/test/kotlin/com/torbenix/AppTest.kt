/*
 * Base for end-to-end tests run under Robolectric. freshApp clears the persisted stores and resets
 * global singletons before every test. launch then starts MainActivity, which the compose rule
 * attaches to. The click, flash and captureEvent helpers step the UI, while settle and waitUntil
 * keep the main looper and Compose moving. await runs suspend calls off the main thread. UI
 * helpers need launch to have run first, and closeApp closes the scenario after each test.
 */
package com.torbenix

import android.app.Application
import android.content.ContentUris
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.torbenix.billing.BillingStandIn
import com.torbenix.billing.Entitlements
import com.torbenix.core.MonitorState
import com.torbenix.standin.StandInCamera
import com.torbenix.standin.StandInHost
import com.torbenix.storage.EventStore
import com.torbenix.storage.StoredEvent
import java.util.concurrent.TimeUnit
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.shadows.ShadowLooper

/**
 * Base of the tests that run the whole app: a fresh free user, the stand-in camera, MainActivity
 * launched as the launcher does.
 */
abstract class AppTest {
    /**
     * An empty rule creates no activity of its own. Nodes exist only after launch starts one.
     */
    @get:Rule val compose = createEmptyComposeRule()

    val app: Application get() = ApplicationProvider.getApplicationContext()
    var scenario: ActivityScenario<MainActivity>? = null

    @Before fun freshApp() {
        // DataStore delegates keep one store per JVM: empty them so each test starts anew.
        for ((cls, field) in listOf(
            "com.torbenix.settings.SettingsStoreKt" to "dataStore\$delegate",
            "com.torbenix.billing.EntitlementStoreKt" to "entitlementDataStore\$delegate",
            "com.torbenix.camera.CameraSelectionStoreKt" to "cameraDataStore\$delegate",
        )) {
            // The private top-level delegate field is read by reflection. Renaming the property or
            // its file makes this fail with ClassNotFoundException or NoSuchFieldException.
            val f = Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }
            @Suppress("UNCHECKED_CAST")
            val delegate = f.get(null) as ReadOnlyProperty<android.content.Context, DataStore<Preferences>>
            // Asking the delegate with the application context yields the same store the app uses,
            // so clearing it empties the app's own data.
            val store = delegate.getValue(app, AppTest::app)
            // edit is a suspend call, so it goes through await, which keeps the main looper
            // turning meanwhile.
            await { store.edit { it.clear() } }
        }
        // These singletons outlive a test, so each is put back to the free, idle state here.
        Entitlements.setEntitled(false)
        MonitorState.reset()
        BillingStandIn.answerPaidForTest(false)
        StandInCamera.reset()
    }

    @After fun closeApp() {
        scenario?.close()
        StandInCamera.reset()
    }

    fun launch(grantCamera: Boolean = true, cameras: Boolean = true): ActivityScenario<MainActivity> {
        // With cameras, StandInHost.prepare receives the permission flag. Without cameras, the
        // camera permission is granted directly on the Robolectric shadow. With neither flag set,
        // nothing is granted.
        if (cameras) StandInHost.prepare(app, grantCamera) else if (grantCamera) {
            org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        }
        // The scenario is kept so closeApp can close it and back can reach the activity.
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it; settle() }
    }

    fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /**
     * StandInHost advances by ms first, then Compose is idled so the UI reflects it.
     */
    fun settle(ms: Long = 100) {
        StandInHost.settle(ms)
        compose.waitForIdle()
    }

    /** Runs [block] off the main thread while the main looper keeps turning. */
    fun <T> await(block: suspend () -> T): T {
        // The block runs on IO while the test thread pumps the main looper in waitUntil, so work
        // that posts to the main thread can finish. If the block throws, getCompleted rethrows its
        // exception.
        @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        waitUntil { job.isCompleted }
        @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
        return job.getCompleted()
    }

    /**
     * Each pass idles 16 ms of main-looper time, idles Compose and sleeps 5 ms. On timeout, check
     * throws IllegalStateException, which waitFor relies on.
     */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            // Compose's frames (and so its animations) move on only while the test rule idles.
            compose.waitForIdle()
            Thread.sleep(5)
        }
    }

    fun ComposeTestRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 15_000) {
        try {
            this@AppTest.waitUntil(timeoutMs) { onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        } catch (e: IllegalStateException) {
            throw AssertionError("${matcher.description} not shown in:\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
        }
    }

    /**
     * Checks once, with no waiting.
     */
    fun ComposeTestRule.gone(matcher: SemanticsMatcher) = onAllNodes(matcher).fetchSemanticsNodes().isEmpty()

    fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    fun click(id: Int, vararg args: Any) {
        compose.waitFor(hasText(text(id, *args)))
        // A semantics click: a snackbar over the control cannot swallow it.
        compose.onNodeWithText(text(id, *args)).performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    fun clickDescription(id: Int) {
        compose.waitFor(hasContentDescription(text(id)))
        // When several nodes share the description, the first one is clicked.
        compose.onAllNodes(hasContentDescription(text(id)))[0].performSemanticsAction(SemanticsActions.OnClick)
        settle()
    }

    /** The detection HUD reads "Armed". */
    val armedHud: SemanticsMatcher get() = hasText(text(R.string.state_armed))

    /** A lightning flash in front of the stand-in camera, once detection is armed. */
    fun flash() {
        // The sequence is about 400 ms dark, 150 ms at luma 220, then back to 40.
        compose.waitFor(armedHud)
        // Lets the pre-trigger ring fill with dark sky first.
        Thread.sleep(400)
        StandInCamera.luma = 220
        Thread.sleep(150)
        StandInCamera.luma = 40
    }

    fun events(): List<StoredEvent> = await { EventStore(app).list() }

    /** Arms, flashes once and waits until the event is stored; disarms again. */
    fun captureEvent(): StoredEvent {
        // Counting first means an event stored earlier cannot satisfy the wait.
        val before = events().size
        click(R.string.monitor_arm)
        flash()
        // The wait allows 20 s, longer than the 15 s default.
        waitUntil(20_000) { events().size > before }
        click(R.string.monitor_disarm)
        return events().first()
    }

    /** Gallery items of [collection] as (display name, Uri). */
    fun gallery(collection: Uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)): List<Pair<String, Uri>> {
        val out = mutableListOf<Pair<String, Uri>>()
        // A null cursor yields an empty list. Column 0 is the id and column 1 the display name,
        // following the projection order.
        app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)?.use { c ->
            while (c.moveToNext()) out += c.getString(1) to ContentUris.withAppendedId(collection, c.getLong(0))
        }
        return out
    }

    /**
     * The !! throws if the resolver returns no stream.
     */
    fun bytesOf(uri: Uri): ByteArray = app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }

    /**
     * BitmapFactory returns null when the bytes do not decode to an image.
     */
    fun decodes(bytes: ByteArray) = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
