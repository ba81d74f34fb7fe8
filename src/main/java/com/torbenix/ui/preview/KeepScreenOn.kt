package com.torbenix.ui.preview

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import com.torbenix.settings.ScreenMode

/**
 * Applies [mode] to the hosting activity's window: adds `FLAG_KEEP_SCREEN_ON`
 * for the keep-on modes, clears it for [ScreenMode.SYSTEM], and for
 * [ScreenMode.KEEP_ON_DIM] additionally drops the window brightness to a
 * near-minimum. On disposal clears the flag and restores the previous brightness.
 */
@Composable
fun KeepScreenOn(mode: ScreenMode) {
    val context = LocalContext.current
    // Keyed on mode: a change first runs the old onDispose, then applies the new mode.
    DisposableEffect(mode) {
        // Without an Activity context this is null and every step does nothing.
        val window = (context as? Activity)?.window
        // Captured before any change so onDispose restores the brightness that held before this
        // mode applied.
        val previousBrightness = window?.attributes?.screenBrightness
        when (mode) {
            ScreenMode.SYSTEM -> window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ScreenMode.KEEP_ON -> window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            ScreenMode.KEEP_ON_DIM -> {
                window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                window?.attributes = window.attributes?.apply { screenBrightness = 0.05f }
            }
        }
        onDispose {
            window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (previousBrightness != null) {
                window?.let { w ->
                    w.attributes = w.attributes?.apply { screenBrightness = previousBrightness }
                }
            }
        }
    }
}
