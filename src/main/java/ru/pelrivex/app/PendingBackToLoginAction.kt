/*
 * Wraps the view model's backToLogin as a no-argument callback object.
 */
package ru.pelrivex.app

internal class PendingBackToLoginAction(
    private val viewModel: MainViewModel
) : () -> Unit {
    override fun invoke() = viewModel.backToLogin()
}
