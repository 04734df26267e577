/*
 * Groups twelve named Compose colors into one comparable value holding a whole color scheme.
 */
package ru.pelrivex.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The internal constructor keeps building palettes inside this module.
 */
data class PelriVexPalette internal constructor(
    val ink: Color,
    val muted: Color,
    val paper: Color,
    val coral: Color,
    val coralDark: Color,
    val peach: Color,
    val mint: Color,
    val lavender: Color,
    val yellow: Color,
    val sky: Color,
    val line: Color,
    val surface: Color,
)
