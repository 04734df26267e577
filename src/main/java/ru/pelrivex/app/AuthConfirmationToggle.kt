/*
 * Renders the visibility button for the confirmation field, backed by a flag that the caller owns
 * and shares.
 */
package ru.pelrivex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class AuthConfirmationToggle(
    private val confirmationVisibleDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // Reads and writes go through the shared state, so flipping the flag recomposes every
        // reader of it.
        var confirmationVisible by confirmationVisibleDelegate
        PasswordVisibilityButton(
            confirmationVisible,
            { confirmationVisible = !confirmationVisible },
        )
    }
}
