/*
 * Adapts the view model's logout into a plain no-argument callback.
 */
package ru.pelrivex.app

internal class LogoutAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() = viewModel.logout()
}
