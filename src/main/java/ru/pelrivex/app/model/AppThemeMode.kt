/*
 * Theme choice: follow the system, or force light or dark.
 */
package ru.pelrivex.app.model

enum class AppThemeMode { SYSTEM, LIGHT, DARK }
