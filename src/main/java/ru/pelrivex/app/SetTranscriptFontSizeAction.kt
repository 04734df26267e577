/*
 * Forwards a font size value unchanged to the view model's setTranscriptFontSize.
 */
package ru.pelrivex.app

internal class SetTranscriptFontSizeAction(
    private val viewModel: MainViewModel
) : (Float) -> Unit {
    override fun invoke(fontSize: Float) = viewModel.setTranscriptFontSize(fontSize)
}
