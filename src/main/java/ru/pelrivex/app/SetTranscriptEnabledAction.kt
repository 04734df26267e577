/*
 * Forwards a boolean toggle straight to the view model's setTranscriptEnabled.
 */
package ru.pelrivex.app

internal class SetTranscriptEnabledAction(
    private val viewModel: MainViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = viewModel.setTranscriptEnabled(enabled)
}
