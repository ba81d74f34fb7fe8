/*
 * Checks the movie saved after a capture event when premium is on. The clip should be an .mp4 in
 * the shared video collection, holding one encoded sample per frame, and saving off should leave
 * no movie. sampleSizes reads a clip as back-to-back deflate streams. premium stores the
 * entitlement and the save-video setting before launch, then waits for the unlock.
 */
package com.torbenix.ui

import android.provider.MediaStore
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.billing.EntitlementStore
import com.torbenix.billing.Entitlements
import com.torbenix.settings.SettingsStore
import java.util.zip.Inflater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VideoTest : AppTest() {

    /**
     * The primary external volume's video collection, which both tests search for the clip.
     */
    private val movies = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    /** Sizes of the encoded samples in a clip (the stand-in encoder makes each a deflate stream). */
    private fun sampleSizes(bytes: ByteArray): List<Int> {
        val sizes = mutableListOf<Int>()
        var offset = 0
        while (offset < bytes.size) {
            // Each pass inflates one stream from offset; remaining counts the bytes after that
            // stream. For 100 bytes where the first stream takes 40, remaining is 60 and offset
            // becomes 40.
            val inflater = Inflater().apply { setInput(bytes, offset, bytes.size - offset) }
            var total = 0
            val buf = ByteArray(1 shl 16)
            // Input that runs out before a stream finishes ends the walk, so a truncated last
            // stream is not counted.
            while (!inflater.finished()) total += inflater.inflate(buf).also { if (it == 0 && inflater.needsInput()) return sizes }
            offset = bytes.size - inflater.remaining
            inflater.end()
            sizes += total
        }
        return sizes
    }

    private fun premium(saveVideo: Boolean) {
        await {
            EntitlementStore(app).grant("promo")
            SettingsStore(app).setSaveVideo(saveVideo)
        }
        launch()
        waitUntil { Entitlements.premiumUnlocked }
    }

    @Test fun premiumEventGivesAClipWithOneSamplePerFrame() {
        premium(saveVideo = true)
        val event = captureEvent()
        // Polls up to 20 s until a clip's sample count equals frameCount, since a partly written
        // clip yields fewer complete streams.
        waitUntil(20_000) { gallery(movies).any { sampleSizes(bytesOf(it.second)).size == event.frameCount } }
        val clip = gallery(movies).single()
        assertTrue(clip.first.endsWith(".mp4"))
        // Each sample is one 640x480 frame in NV12.
        assertEquals(List(event.frameCount) { 640 * 480 * 3 / 2 }, sampleSizes(bytesOf(clip.second)))
    }

    @Test fun withSaveVideoOffNoClipIsSaved() {
        premium(saveVideo = false)
        captureEvent()
        // Gives a late write 1.5 s to appear before asserting the collection is empty.
        settle(1500)
        assertTrue(gallery(movies).isEmpty())
    }
}
