/*
 * Turns the view model's setConversationMode into a callback that takes the chosen mode.
 */
package ru.pelrivex.app

import ru.pelrivex.app.model.ConversationMode

internal class SetConversationModeAction(
    private val viewModel: MainViewModel
) : (ConversationMode) -> Unit {
    override fun invoke(mode: ConversationMode) = viewModel.setConversationMode(mode)
}
