/*
 * Builds the app's Material 3 theme: RaltaZoTheme picks the dark or light color scheme, then wraps
 * content in MaterialTheme with WalletTypography from Type.kt and the rounded WalletShapes. Both
 * schemes use the same primary, secondary and error colors and differ in backgrounds, surfaces and
 * containers.
 */
package com.raltazo.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

private val LightColors = lightColorScheme(
    primary = Green500,
    onPrimary = Color.White,
    primaryContainer = Green300,
    onPrimaryContainer = Forest900,
    secondary = Orange400,
    onSecondary = Forest900,
    secondaryContainer = Cream100,
    onSecondaryContainer = Forest900,
    tertiary = Forest700,
    onTertiary = Color.White,
    background = Cream50,
    onBackground = Forest900,
    surface = Color(0xFFFFFCF7),
    onSurface = Forest900,
    surfaceVariant = Sage100,
    onSurfaceVariant = Ink700,
    error = Danger500
)

/**
 * Roles not listed here, such as tertiary, keep darkColorScheme's defaults, whereas the light
 * scheme sets tertiary to Forest700.
 */
private val DarkColors = darkColorScheme(
    primary = Green500,
    onPrimary = Color.White,
    primaryContainer = Forest700,
    onPrimaryContainer = Color(0xFFEFF8EF),
    secondary = Orange400,
    onSecondary = Forest900,
    secondaryContainer = Color(0xFF43392A),
    onSecondaryContainer = Cream50,
    background = Color(0xFF101A12),
    onBackground = Cream50,
    surface = Color(0xFF19261A),
    onSurface = Cream50,
    surfaceVariant = Color(0xFF243128),
    onSurfaceVariant = Sage300,
    error = Danger500
)

/**
 * Corner radii grow with component size, from 12 dp for extraSmall to 34 dp for large, and sizes
 * not given keep the Shapes defaults.
 */
private val WalletShapes = Shapes(
    extraSmall = RoundedCornerShape(12.dp),
    small = RoundedCornerShape(18.dp),
    medium = RoundedCornerShape(24.dp),
    large = RoundedCornerShape(34.dp)
)

@Composable
fun RaltaZoTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // darkTheme defaults to the system setting, so a caller can force either scheme by passing it.
    val colorScheme = if (darkTheme) DarkColors else LightColors

    MaterialTheme(
        colorScheme = colorScheme,
        typography = WalletTypography,
        shapes = WalletShapes,
        content = content
    )
}
