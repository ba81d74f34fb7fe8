package com.torbenix.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.exifinterface.media.ExifInterface
import com.torbenix.core.ThLog
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes stills and clips into the shared gallery (MediaStore). Each save inserts one pending item,
 * writes it, then publishes it; a failed write removes the item and returns null.
 */
object MediaStoreSaver {

    private const val PICTURES_DIR = "Pictures/TorbeNix"
    private const val MOVIES_DIR = "Movies/TorbeNix"

    /** `TorbeNix_<yyyyMMdd_HHmmss>_<label letters and digits>`, stamped at [atMs] (now by default). */
    fun stillName(label: String, atMs: Long = System.currentTimeMillis()): String {
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(atMs))
        // Keeps only ASCII letters and digits, falling back to "camera" if nothing remains.
        val camera = label.replace(Regex("[^A-Za-z0-9]+"), "").ifBlank { "camera" }
        return "TorbeNix_${stamp}_$camera"
    }

    /** A JPEG written by [write], with [exif] added to it before it reaches the gallery. */
    fun saveJpeg(context: Context, baseName: String, exif: ExifData, write: (OutputStream) -> Unit): Uri? {
        // ExifInterface edits a file in place, so the JPEG goes through a private temp file first.
        val tmp = File.createTempFile("still", ".jpg", context.cacheDir)
        return try {
            tmp.outputStream().use(write)
            runCatching { writeExif(tmp, exif) }.onFailure { ThLog.w("EXIF write failed: ${it.message}") }
            saveJpeg(context, tmp.readBytes(), baseName)
        } finally {
            tmp.delete()
        }
    }

    /** Encoded JPEG [bytes] as they are. */
    fun saveJpeg(context: Context, bytes: ByteArray, name: String): Uri? =
        insert(context, images(), "$name.jpg", "image/jpeg", PICTURES_DIR) { it.write(bytes) }

    fun savePng(context: Context, baseName: String, write: (OutputStream) -> Unit): Uri? =
        insert(context, images(), "$baseName.png", "image/png", PICTURES_DIR, write)

    fun saveDng(context: Context, baseName: String, write: (OutputStream) -> Unit): Uri? =
        insert(context, images(), "$baseName.dng", "image/x-adobe-dng", PICTURES_DIR, write)

    /** An MP4 clip from [file], copied into the movies collection. */
    internal fun saveMp4(context: Context, file: File, baseName: String): Uri? =
        insert(context, videos(), "$baseName.mp4", "video/mp4", MOVIES_DIR) { out ->
            file.inputStream().use { it.copyTo(out) }
        }

    private fun images(): Uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    private fun videos(): Uri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)

    private fun insert(
        context: Context,
        collection: Uri,
        displayName: String,
        mime: String,
        relativePath: String,
        write: (OutputStream) -> Unit,
    ): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            // Before Android 10 the item lands in the collection's default folder and is never pending.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }
        val uri = runCatching { resolver.insert(collection, values) }.getOrNull() ?: return null
        return try {
            val out = resolver.openOutputStream(uri) ?: error("no output stream for $uri")
            out.use(write)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            uri
        } catch (t: Throwable) {
            ThLog.e("saving $displayName failed: ${t.message}")
            runCatching { resolver.delete(uri, null, null) }
            null
        }
    }

    private fun writeExif(file: File, d: ExifData) {
        val exif = ExifInterface(file)
        d.iso?.let { exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, it.toString()) }
        // Seconds as a decimal, e.g. 16_666_667 ns gives "0.016666667".
        d.shutterNs?.let { exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, (it / 1_000_000_000.0).toString()) }
        d.apertureF?.let { exif.setAttribute(ExifInterface.TAG_F_NUMBER, it.toString()) }
        d.focalLengthMm?.let { exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "${(it * 1000).toInt()}/1000") }
        exif.setAttribute(ExifInterface.TAG_MAKE, d.make)
        exif.setAttribute(ExifInterface.TAG_MODEL, d.model)
        exif.setAttribute(ExifInterface.TAG_DATETIME, d.dateTime)
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, d.dateTime)
        d.location?.let { exif.setGpsInfo(it) }
        exif.saveAttributes()
    }
}
