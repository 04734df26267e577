/*
 * Exposes the view model's setThemeMode as a callback taking one theme mode.
 */
package ru.pelrivex.app

import ru.pelrivex.app.model.AppThemeMode

internal class SetThemeModeAction(
    private val viewModel: MainViewModel
) : (AppThemeMode) -> Unit {
    override fun invoke(mode: AppThemeMode) = viewModel.setThemeMode(mode)
}
