/*
 * Defines the app's single dark color palette and the theme wrapper that applies it. The colors
 * exported by name are the ones screens use directly, alongside the MaterialTheme scheme.
 */
package com.rennerel.zbevpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val zbeAccent = Color(0xFF2EC4F1)
val zbeSuccess = Color(0xFF3DDC84)
val zbeError = Color(0xFFFF5C5C)
val zbeSurfaceElevated = Color(0xFF1C2533)
val zbeTextSecondary = Color(0xFFA7B3C4)

private val zbeColorScheme = darkColorScheme(
    primary = zbeAccent,
    onPrimary = Color(0xFF00222E),
    background = Color(0xFF101722),
    onBackground = Color(0xFFECF1F7),
    surface = Color(0xFF101722),
    onSurface = Color(0xFFECF1F7),
    surfaceVariant = Color(0xFF2A3546),
    onSurfaceVariant = zbeTextSecondary,
    error = zbeError,
)

@Composable
fun ZBEVPNAndroidTheme(content: @Composable () -> Unit) {
    // The dark scheme is always used; the system light or dark setting is never read.
    MaterialTheme(colorScheme = zbeColorScheme, content = content)
}
