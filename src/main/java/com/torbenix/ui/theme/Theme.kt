/*
 * Wraps content in a Material 3 theme with a fixed dark color scheme built from private color
 * constants and default typography, so composables inside read these colors through
 * MaterialTheme.colorScheme.
 */
package com.torbenix.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val Background = Color(0xFF0B0E14)
private val Surface = Color(0xFF161B24)
private val Primary = Color(0xFFFFD23A)
private val OnPrimary = Color(0xFF1A1400)
private val Secondary = Color(0xFF7FB2FF)
private val OnBackground = Color(0xFFE6EDF3)
private val Error = Color(0xFFFF6B6B)

/**
 * onSurface reuses OnBackground, so text on surfaces matches text on the background; roles not
 * passed here keep darkColorScheme defaults.
 */
private val TorbeNixColors = darkColorScheme(
    primary = Primary,
    onPrimary = OnPrimary,
    secondary = Secondary,
    background = Background,
    onBackground = OnBackground,
    surface = Surface,
    onSurface = OnBackground,
    error = Error
)

@Composable
fun TorbeNixTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied regardless of the system light or dark setting.
    MaterialTheme(
        colorScheme = TorbeNixColors,
        typography = Typography(),
        content = content
    )
}
