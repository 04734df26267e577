package ru.pelrivex.app

import androidx.compose.ui.graphics.Color

/** Fixed colours that do not change with the theme. */
object Tokens {
    /**
     * ARGB value; the leading FF byte makes the colour fully opaque.
     */
    val Green = Color(0xFF2E9E62)
}
