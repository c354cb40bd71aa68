/*
 * Supplies a fixed light Material 3 color scheme and wraps content in it; no dark or dynamic
 * scheme is chosen.
 */
package com.milaria.child.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each on-role color is drawn over its matching role, so changing one color of a pair may need the
 * other changed to keep contrast.
 */
private val ChildColorScheme = lightColorScheme(
    primary = Color(0xFF2C6FCB),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE9FB),
    onPrimaryContainer = Color(0xFF0B2A55),
    secondary = Color(0xFF4F6377),
    onSecondary = Color.White,
    tertiary = Color(0xFFC77A00),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFF0D4),
    onTertiaryContainer = Color(0xFF4A2C00),
    background = Color(0xFFF8FAFD),
    onBackground = Color(0xFF1A2430),
    surface = Color.White,
    onSurface = Color(0xFF1A2430),
    surfaceVariant = Color(0xFFE7EDF5),
    onSurfaceVariant = Color(0xFF4F6377),
    error = Color(0xFFC4373C),
    onError = Color.White,
    errorContainer = Color(0xFFFBE1E1),
    onErrorContainer = Color(0xFF8E2226),
    outline = Color(0xFFCBD6E4),
    outlineVariant = Color(0xFFE7EDF5),
)

@Composable
fun MilaRiaChildTheme(content: @Composable () -> Unit) {
    // Only the color scheme is overridden; typography and shapes keep the MaterialTheme defaults.
    MaterialTheme(colorScheme = ChildColorScheme, content = content)
}
