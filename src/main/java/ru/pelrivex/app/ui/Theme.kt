/*
 * Holds the app's light and dark colour palettes and the composable wrapper that picks one from a
 * theme mode. PelriVexTheme turns the mode into a dark flag. It provides the chosen palette
 * through a composition local and also maps it into a Material 3 colour scheme, so the custom
 * colour getters and Material components read the same values. Typography keeps the sizes and
 * weights of the surrounding Material typography and only swaps each style's font family for the
 * bundled variable font. Content outside PelriVexTheme gets the light palette.
 */
package ru.pelrivex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

import ru.pelrivex.app.R
import ru.pelrivex.app.model.AppThemeMode

/**
 * This light palette is also the default of the composition local below, so any getter called with
 * no PelriVexTheme above it returns these values.
 */
private val lightPalette = PelriVexPalette(
    ink = Color(0xFF32152F),
    muted = Color(0xFF806276),
    paper = Color(0xFFFFFAF6),
    coral = Color(0xFFFF7964),
    coralDark = Color(0xFFEB604D),
    peach = Color(0xFFFFE1C0),
    mint = Color(0xFFDDF4E8),
    lavender = Color(0xFFEEE1F7),
    yellow = Color(0xFFFFF0BD),
    sky = Color(0xFFDFF0FB),
    line = Color(0xFFECD8C9),
    surface = Color(0xFFFFFEFD),
)

/**
 * Dark palette with the same twelve fields, used only when PelriVexTheme resolves the mode to
 * dark.
 */
private val darkPalette = PelriVexPalette(
    ink = Color(0xFFFFF7F0),
    muted = Color(0xFFD9C3CF),
    paper = Color(0xFF20151E),
    coral = Color(0xFFFF8A74),
    coralDark = Color(0xFFFF725F),
    peach = Color(0xFF5B3B2B),
    mint = Color(0xFF24483B),
    lavender = Color(0xFF3E2F4A),
    yellow = Color(0xFF5A4B22),
    sky = Color(0xFF213F52),
    line = Color(0xFF5A4654),
    surface = Color(0xFF2A1D27),
)

/**
 * Static local: changing the palette recomposes the whole provided subtree instead of tracking
 * readers, which suits a value that only flips with the theme mode. The light palette is the
 * default, so the getters below still resolve outside PelriVexTheme.
 */
private val LocalPelriVexPalette = staticCompositionLocalOf { lightPalette }

/**
 * Each colour is read from the provided palette at composition time, so the same call site yields
 * the light or dark value depending on the enclosing PelriVexTheme.
 */
val Ink: Color
    @Composable get() = LocalPelriVexPalette.current.ink

val Muted: Color
    @Composable get() = LocalPelriVexPalette.current.muted

val Paper: Color
    @Composable get() = LocalPelriVexPalette.current.paper

val Coral: Color
    @Composable get() = LocalPelriVexPalette.current.coral

val CoralDark: Color
    @Composable get() = LocalPelriVexPalette.current.coralDark

val Peach: Color
    @Composable get() = LocalPelriVexPalette.current.peach

val Mint: Color
    @Composable get() = LocalPelriVexPalette.current.mint

val Lavender: Color
    @Composable get() = LocalPelriVexPalette.current.lavender

val Yellow: Color
    @Composable get() = LocalPelriVexPalette.current.yellow

val Sky: Color
    @Composable get() = LocalPelriVexPalette.current.sky

val Line: Color
    @Composable get() = LocalPelriVexPalette.current.line

val Surface: Color
    @Composable get() = LocalPelriVexPalette.current.surface

/**
 * Maps palette fields onto Material roles. Roles not named here keep the lightColorScheme
 * defaults, and onPrimary is fixed to white rather than taken from the palette.
 */
private fun lightColors(palette: PelriVexPalette): ColorScheme = lightColorScheme(
    primary = palette.coral,
    onPrimary = Color.White,
    secondary = palette.mint,
    background = palette.paper,
    onBackground = palette.ink,
    surface = palette.surface,
    onSurface = palette.ink,
    error = Color(0xFFE55E50),
)

/**
 * Uses the same field mapping as the light builder, but on darkColorScheme defaults and with its
 * own error value.
 */
private fun darkColors(palette: PelriVexPalette): ColorScheme = darkColorScheme(
    primary = palette.coral,
    onPrimary = Color.White,
    secondary = palette.mint,
    background = palette.paper,
    onBackground = palette.ink,
    surface = palette.surface,
    onSurface = palette.ink,
    error = Color(0xFFFF8A74),
)

/**
 * Callers that omit mode get SYSTEM, so the theme follows the device setting.
 */
@Composable
fun PelriVexTheme(
    mode: AppThemeMode = AppThemeMode.SYSTEM,
    content: @Composable () -> Unit,
) {
    // The when must cover every AppThemeMode value, so adding a mode needs a branch here. For
    // example, DARK yields true whatever the device setting is, while SYSTEM defers to
    // isSystemInDarkTheme.
    val darkTheme = when (mode) {
        AppThemeMode.SYSTEM -> isSystemInDarkTheme()
        AppThemeMode.LIGHT -> false
        AppThemeMode.DARK -> true
    }
    val palette = if (darkTheme) darkPalette else lightPalette
    val font = FontFamily(Font(R.font.nunito_variable))
    // This is read before the MaterialTheme call below, so it is the enclosing theme's typography
    // (Material defaults at the top level), not the one being built here.
    val base = MaterialTheme.typography
    // The palette and the colour scheme come from the same darkTheme flag, so the getters and
    // MaterialTheme.colorScheme always agree inside content.
    CompositionLocalProvider(LocalPelriVexPalette provides palette) {
        // All fifteen text styles are passed explicitly. A style left out would take Typography's
        // own default and lose the app font.
        MaterialTheme(
            colorScheme = if (darkTheme) darkColors(palette) else lightColors(palette),
            typography = Typography(
                displayLarge = base.displayLarge.copy(fontFamily = font),
                displayMedium = base.displayMedium.copy(fontFamily = font),
                displaySmall = base.displaySmall.copy(fontFamily = font),
                headlineLarge = base.headlineLarge.copy(fontFamily = font),
                headlineMedium = base.headlineMedium.copy(fontFamily = font),
                headlineSmall = base.headlineSmall.copy(fontFamily = font),
                titleLarge = base.titleLarge.copy(fontFamily = font),
                titleMedium = base.titleMedium.copy(fontFamily = font),
                titleSmall = base.titleSmall.copy(fontFamily = font),
                bodyLarge = base.bodyLarge.copy(fontFamily = font),
                bodyMedium = base.bodyMedium.copy(fontFamily = font),
                bodySmall = base.bodySmall.copy(fontFamily = font),
                labelLarge = base.labelLarge.copy(fontFamily = font),
                labelMedium = base.labelMedium.copy(fontFamily = font),
                labelSmall = base.labelSmall.copy(fontFamily = font),
            ),
            content = content,
        )
    }
}
