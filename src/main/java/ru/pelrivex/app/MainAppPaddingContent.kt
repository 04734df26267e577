/*
 * Renders the main app content inside a full-size box that is inset by padding supplied at call
 * time. All other inputs are fixed at construction and passed unchanged to MainAppContent on each
 * invoke.
 */
package ru.pelrivex.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import ru.pelrivex.app.model.PhoneRoomPrimaryAction
import ru.pelrivex.app.model.UiState

/**
 * The MutableState fields are passed on as the same objects, so writes made by MainAppContent
 * reach every other holder of them.
 */
internal class MainAppPaddingContent(
    private val shareOpenState: MutableState<Boolean>,
    private val settingsOpenState: MutableState<Boolean>,
    private val state: UiState,
    private val active: Boolean,
    private val viewModel: MainViewModel,
    private val twoPhones: Boolean,
    private val twoPhoneAction: PhoneRoomPrimaryAction,
    private val pairingViewState: MutableState<PairingView>,
    private val pairingOpenState: MutableState<Boolean>,
    private val onStart: () -> Unit
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        // The box fills the available space first, then the padding insets the content within it.
        BoxWithConstraints(Modifier.fillMaxSize().padding(padding)) {
            // Arguments are passed by position, so their order must match MainAppContent's
            // parameter list.
            MainAppContent(
                shareOpenState,
                settingsOpenState,
                state,
                active,
                viewModel,
                twoPhones,
                twoPhoneAction,
                pairingViewState,
                pairingOpenState,
                onStart
            )
        }
    }
}
