/*
 * Stores each lightning event in its own directory under the app's private "events" folder. save
 * encodes every frame as a JPEG and writes a meta.json summary, which list, get and frameMeta read
 * back. Favourites are kept as a marker file and kept frame indices as keepers.json in the same
 * directory, so either can change without rewriting meta.json. A missing or unparseable meta.json
 * makes an event drop out of list instead of making the call fail.
 */
package com.torbenix.storage

import android.content.Context
import com.torbenix.camera.Yuv
import com.torbenix.capture.LightningEvent
import com.torbenix.core.ThLog
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Persists lightning events as files on internal storage. */
class EventStore(context: Context) {

    private val root = File(context.applicationContext.filesDir, "events")

    /** Writes the event's frames as JPEGs plus a meta.json to disk. */
    suspend fun save(event: LightningEvent, cameraLabel: String): StoredEvent = withContext(Dispatchers.IO) {
        // The first frame's timestamp becomes both the capture time and the id prefix. An event
        // with no frames falls back to the current clock and stores zero width and height.
        val capturedAt = event.frames.firstOrNull()?.timestampMs ?: System.currentTimeMillis()
        // The eight UUID characters keep ids distinct when two events share a first timestamp,
        // giving ids shaped like evt_<ms>_<8 chars>.
        val id = "evt_${capturedAt}_${UUID.randomUUID().toString().take(8)}"
        val dir = File(root, id).apply { mkdirs() }

        // maxByOrNull picks the first frame with the highest luma, so ties go to the earlier
        // frame, and an empty event yields 0.
        val brightest = event.frames.indices.maxByOrNull { event.frames[it].luma } ?: 0

        val frameArray = JSONArray()
        event.frames.forEachIndexed { index, frame ->
            val jpeg = Yuv.nv21ToJpeg(frame.nv21, frame.width, frame.height, quality = 92)
            // frameName zero-pads the index to three digits (7 becomes frame_007.jpg), so sorting
            // by name in frameFiles matches capture order up to index 999.
            File(dir, frameName(index)).writeBytes(jpeg)
            frameArray.put(JSONObject().put("ts", frame.timestampMs).put("luma", frame.luma))
        }

        val meta = JSONObject()
            .put("id", id)
            .put("capturedAtMs", capturedAt)
            .put("cameraLabel", cameraLabel)
            .put("width", event.frames.firstOrNull()?.width ?: 0)
            .put("height", event.frames.firstOrNull()?.height ?: 0)
            .put("brightestIndex", brightest)
            .put("frames", frameArray)
        // meta.json is written only after every frame, and readMeta ignores directories without
        // it. A save interrupted earlier therefore never shows up in list or get.
        File(dir, "meta.json").writeText(meta.toString())

        val stored = StoredEvent(
            id = id,
            capturedAtMs = capturedAt,
            cameraLabel = cameraLabel,
            frameCount = event.frames.size,
            brightestIndex = brightest,
            width = event.frames.firstOrNull()?.width ?: 0,
            height = event.frames.firstOrNull()?.height ?: 0,
        )
        ThLog.i("saved event $id (${event.frames.size} frames) to ${dir.path}")
        stored
    }

    /** Lists saved events, newest first. */
    suspend fun list(): List<StoredEvent> = withContext(Dispatchers.IO) {
        // listFiles returns null before the first save has created root, and orEmpty turns that
        // into an empty list.
        root.listFiles { f -> f.isDirectory }?.toList().orEmpty()
            .mapNotNull { readMeta(it.name) }
            .sortedByDescending { it.capturedAtMs }
    }

    suspend fun get(id: String): StoredEvent? = withContext(Dispatchers.IO) { readMeta(id) }

    /** Frame JPEGs in capture order. */
    fun frameFiles(id: String): List<File> =
        File(root, id).listFiles { f -> f.name.startsWith("frame_") && f.name.endsWith(".jpg") }
            ?.sortedBy { it.name }.orEmpty()

    suspend fun delete(id: String): Unit = withContext(Dispatchers.IO) {
        File(root, id).deleteRecursively()
    }

    /** True if this event is marked a favourite. */
    fun isFavorite(id: String): Boolean = File(File(root, id), FAVORITE_MARKER).exists()

    suspend fun setFavorite(id: String, favorite: Boolean): Unit = withContext(Dispatchers.IO) {
        val marker = File(File(root, id), FAVORITE_MARKER)
        // runCatching swallows write and delete failures, so the call returns normally even when
        // the marker did not change.
        runCatching { if (favorite) marker.writeText("1") else marker.delete() }
    }

    /**
     * The set of frame indices the user kept. Empty if none were stored or the file can't be read.
     */
    suspend fun keepers(id: String): Set<Int> = withContext(Dispatchers.IO) {
        val f = File(File(root, id), "keepers.json")
        if (!f.exists()) return@withContext emptySet()
        runCatching {
            val arr = JSONArray(f.readText())
            (0 until arr.length()).map { arr.getInt(it) }.toSet()
        }.getOrDefault(emptySet())
    }

    suspend fun setKeepers(id: String, keepers: Set<Int>) = withContext(Dispatchers.IO) {
        val arr = JSONArray()
        // Sorting makes the file contents the same for equal sets regardless of iteration order.
        keepers.sorted().forEach { arr.put(it) }
        File(File(root, id), "keepers.json").writeText(arr.toString())
    }

    private fun readMeta(id: String): StoredEvent? {
        val dir = File(root, id)
        val metaFile = File(dir, "meta.json")
        if (!metaFile.exists()) return null
        // A malformed file, or a missing id or capturedAtMs, makes getString or getLong throw.
        // That case becomes null here, and the event is skipped.
        return runCatching {
            val json = JSONObject(metaFile.readText())
            StoredEvent(
                id = json.getString("id"),
                capturedAtMs = json.getLong("capturedAtMs"),
                cameraLabel = json.optString("cameraLabel"),
                frameCount = json.optJSONArray("frames")?.length() ?: 0,
                brightestIndex = json.optInt("brightestIndex"),
                width = json.optInt("width"),
                height = json.optInt("height"),
                favorite = File(File(root, id), FAVORITE_MARKER).exists(),
            )
        }.getOrNull()
    }

    /** Per-frame metadata (timestamp, luma) read from meta.json. */
    suspend fun frameMeta(id: String): List<StoredFrameMeta> = withContext(Dispatchers.IO) {
        val json = runCatching { JSONObject(File(File(root, id), "meta.json").readText()) }.getOrNull()
            ?: return@withContext emptyList()
        val arr = json.optJSONArray("frames") ?: return@withContext emptyList()
        (0 until arr.length()).map { i ->
            val f = arr.getJSONObject(i)
            // The position in the array serves as the frame index. A missing ts reads as 0 and a
            // missing luma as NaN.
            StoredFrameMeta(i, f.optLong("ts"), f.optDouble("luma"))
        }
    }

    companion object {
        const val FAVORITE_MARKER = "favorite"

        fun frameName(index: Int): String = "frame_%03d.jpg".format(index)
    }
}
