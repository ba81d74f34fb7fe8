/*
 * UI tests of single photo capture. shoot switches to photo mode and taps the shutter, and the
 * saved gallery items are checked for file type, EXIF exposure values, GPS tags and pixel size.
 * Capture format and geotagging are set in SettingsStore before launch, and the location comes
 * from the shadow LocationManager's last known GPS fix.
 */
package com.torbenix.ui

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.torbenix.AppTest
import com.torbenix.R
import com.torbenix.domain.CaptureFormat
import com.torbenix.settings.SettingsStore
import com.torbenix.ui.preview.SHUTTER_TAG
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PhotoTest : AppTest() {

    private fun shoot(savedMessage: Int) {
        compose.waitFor(hasText(text(R.string.mode_photo)))
        click(R.string.mode_photo)
        compose.onNodeWithTag(SHUTTER_TAG).performClick()
        // Saving can take a while, so the message gets up to 20 s.
        compose.waitFor(hasText(text(savedMessage)), 20_000)
    }

    private fun exifOf(name: String): ExifInterface {
        val item = gallery().single { it.first == name }
        // ExifInterface reads from a file here, so the gallery bytes are first copied to the cache
        // directory; the name must match exactly one item.
        val file = File(app.cacheDir, name).apply { writeBytes(bytesOf(item.second)) }
        return ExifInterface(file)
    }

    @Test fun manualShotLandsInTheGalleryWithTheAppliedExposureAndGps() {
        await { SettingsStore(app).setGeotagEnabled(true) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The fix is stamped with the current time.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.8584; longitude = -2.2945; time = System.currentTimeMillis()
        })
        launch()
        click(R.string.mode_photo)
        clickDescription(R.string.mode_exposure)
        // Night sky: manual ISO 1600 and an 8 s shutter.
        click(R.string.preset_night_sky)
        // Default format JPEG + RAW.
        shoot(R.string.manual_saved_both)
        val jpeg = gallery().single { it.first.endsWith(".jpg") }.first
        // JPEG + RAW yields one .jpg and a .dng.
        assertTrue(gallery().any { it.first.endsWith(".dng") })
        val exif = exifOf(jpeg)
        assertEquals("1600", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS))
        // An 8 s exposure shows the preset's shutter reached the file without being clamped by
        // this camera.
        assertEquals(8.0, exif.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0.0), 1e-6)
        val latLong = FloatArray(2)
        assertTrue(exif.getLatLong(latLong))
        // Coordinates only need to match to 1e-3, allowing for EXIF's rational degree encoding.
        assertEquals(48.8584f, latLong[0], 1e-3f)
        assertEquals(-2.2945f, latLong[1], 1e-3f)
    }

    @Test fun autoShotCarriesTheCameraExposureAndNoGpsWithGeotagOff() {
        await { SettingsStore(app).setCaptureFormat(CaptureFormat.JPEG) }
        // The permission is granted, so a missing GPS tag can only come from geotagging being off.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        launch()
        shoot(R.string.manual_saved)
        val exif = exifOf(gallery().single().first)
        // ISO 400 comes from the camera's automatic exposure.
        assertEquals("400", exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS))
        assertNull(exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE))
    }

    @Test fun pngFormatGivesAPng() {
        await { SettingsStore(app).setCaptureFormat(CaptureFormat.PNG) }
        launch()
        shoot(R.string.manual_saved)
        val png = gallery().single()
        assertTrue(png.first.endsWith(".png"))
        val bmp = decodes(bytesOf(png.second))
        // PNG keeps the full 1280×960 capture size.
        assertEquals(1280, bmp.width)
        assertEquals(960, bmp.height)
    }
}
