/*
 * UI tests of the screens that work on a saved event: the captures list with its swipe gestures,
 * the review with protect, keeper marking, saving and deletion, and the stack screen. Stack
 * exports are checked pixel for pixel against BlendCore.stack. Each test captures a real event
 * first, then reads results back through EventStore and the gallery. markTwoKeepers is shared by
 * the review and stack tests and leaves the brightest frame and one other marked, in ascending
 * order.
 */
package com.torbenix.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.processing.BlendCore
import com.torbenix.processing.BlendMode
import com.torbenix.storage.EventStore
import com.torbenix.storage.StoredEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class EventScreensTest : AppTest() {

    /**
     * A getter: every use builds a new EventStore.
     */
    private val store get() = EventStore(app)

    private fun openReview(event: StoredEvent) {
        // The last event's thumbnail on the preview opens its review.
        click(R.string.event_captured, event.frameCount)
        compose.waitFor(hasText(text(R.string.review_title)))
        // The review opens on the brightest frame, shown one-based, e.g. "8 / 24" for index 7.
        compose.waitFor(hasText("${event.brightestIndex + 1} / ${event.frameCount}", substring = true))
    }

    /** The review's selected frame, from its "n / count" metadata row. */
    private fun selectedFrame(count: Int): Int = compose.onAllNodes(hasText(" / $count", substring = true))
        .fetchSemanticsNodes().firstNotNullOf { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.firstNotNullOfOrNull { Regex("^(\\d+) / ").find(it.text) }
        }.groupValues[1].toInt() - 1

    /** Marks the brightest frame and one other as keepers; returns both indices. */
    private fun markTwoKeepers(event: StoredEvent): List<Int> {
        clickDescription(R.string.review_keeper)
        // The last clickable node inside a scrollable container is clicked to select another
        // frame; the next assertion checks it is not the brightest.
        compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction())).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        settle()
        val other = selectedFrame(event.frameCount)
        assertTrue(other != event.brightestIndex)
        clickDescription(R.string.review_keeper)
        // Sorted so the list order matches frame order when indexing frameFiles and building the
        // stack inputs.
        val keepers = listOf(event.brightestIndex, other).sorted()
        // The store is polled until it holds exactly these two indices.
        waitUntil { await { store.keepers(event.id) } == keepers.toSet() }
        return keepers
    }

    @Test fun capturesProtectFavouritesFromSwipeDelete() {
        launch()
        val event = captureEvent()
        clickDescription(R.string.captures_title)
        val row = hasText(text(R.string.captures_subtitle, event.frameCount, event.cameraLabel))
        compose.waitFor(row)
        // Swiping right toggles the favourite flag.
        compose.onNode(row).performTouchInput { swipeRight() }
        waitUntil { store.isFavorite(event.id) }
        settle(300)
        assertTrue(store.isFavorite(event.id))
        // A favourite survives a left swipe: the row stays and one event remains.
        compose.onNode(row).performTouchInput { swipeLeft() }
        settle(500)
        compose.waitFor(row)
        assertEquals(1, events().size)
        compose.onNode(row).performTouchInput { swipeRight() }
        waitUntil { !store.isFavorite(event.id) }
        settle(300)
        assertFalse(store.isFavorite(event.id))
        // A tap opens the review.
        compose.onNode(row).performClick()
        compose.waitFor(hasText(text(R.string.review_title)))
        back()
        compose.waitFor(row)
        // Once unprotected, a left swipe deletes the event and the list shows its empty text.
        compose.onNode(row).performTouchInput { swipeLeft() }
        compose.waitFor(hasText(text(R.string.captures_empty)))
        waitUntil { events().isEmpty() }
    }

    @Test fun reviewProtectsKeepsSavesAndAsksBeforeDeletingAProtectedEvent() {
        launch()
        val event = captureEvent()
        openReview(event)
        // Protecting first makes the later delete ask for confirmation.
        clickDescription(R.string.review_protect)
        waitUntil { store.isFavorite(event.id) }
        val keepers = markTwoKeepers(event)
        val files = store.frameFiles(event.id)
        click(R.string.review_save_keepers, 2)
        compose.waitFor(hasText(text(R.string.review_saved, 2)))
        // The saved gallery files are byte-identical to the two keeper frame files.
        assertEquals(keepers.map { files[it].readBytes().toList() }.toSet(), gallery().map { bytesOf(it.second).toList() }.toSet())
        click(R.string.review_save_current)
        compose.waitFor(hasText(text(R.string.review_saved, 1)))
        // Saving the current frame adds a third item.
        assertEquals(3, gallery().size)

        clickDescription(R.string.action_delete)
        compose.waitFor(hasText(text(R.string.review_delete_confirm_title)))
        // Until the delete is confirmed, the event is still stored.
        assertEquals(1, events().size)
        click(R.string.action_delete)
        waitUntil { events().isEmpty() }
        // After the delete the app returns to the monitor screen.
        compose.waitFor(hasText(text(R.string.monitor_arm)))
    }

    @Test fun stackExportsWhatBlendCoreComputes() {
        launch()
        val event = captureEvent()
        openReview(event)
        val keepers = markTwoKeepers(event)
        clickDescription(R.string.stack_open)
        compose.waitFor(hasText(text(R.string.stack_title)))
        val files = store.frameFiles(event.id)
        // Keeper frames decoded to ARGB ints, in the same sorted order that is passed to stack.
        val frames = keepers.map { i ->
            val bmp = BitmapFactory.decodeFile(files[i].path)
            IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        }
        // PNG keeps the export lossless, so pixels can be compared exactly.
        click(R.string.format_png)
        var exported = 0
        // LIGHTEN is in effect for the first export, until average is chosen.
        for (mode in listOf(BlendMode.LIGHTEN, BlendMode.AVERAGE)) {
            if (mode == BlendMode.AVERAGE) click(R.string.stack_mode_average)
            export()
            exported++
            assertEquals(exported, gallery().size)
            val png = gallery().last()
            val out = decodes(bytesOf(png.second))
            assertEquals(event.width, out.width)
            val pixels = IntArray(out.width * out.height).also { out.getPixels(it, 0, out.width, 0, 0, out.width, out.height) }
            // Full weights, neutral exposure 1000, and the brightest frame's position among the
            // keepers as the base.
            val expected = BlendCore.stack(frames, intArrayOf(1000, 1000), mode, keepers.indexOf(event.brightestIndex), 1000)
            assertArrayEquals(expected, pixels)
        }
        // A square crop renders square; a JPEG export decodes to the rendered size.
        click(R.string.stack_crop_square)
        click(R.string.format_jpeg)
        export()
        // The other exports are PNG, so the only .jpg is this one.
        val jpeg = decodes(bytesOf(gallery().single { it.first.endsWith(".jpg") }.second))
        // The square crop keeps the shorter side, e.g. 1280×960 would give 960×960.
        assertEquals(minOf(event.width, event.height), jpeg.width)
        assertEquals(jpeg.width, jpeg.height)
    }

    /** Exports and waits until the export button is enabled again (the save has finished). */
    private fun export() {
        click(R.string.stack_export)
        // Without this wait, the next click or gallery read could run before the save has
        // finished.
        compose.waitFor(hasText(text(R.string.stack_export)) and isEnabled())
    }
}
