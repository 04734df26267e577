/*
 * Renders a password visibility button whose on/off flag lives in a state object owned by the
 * caller.
 */
package ru.pelrivex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class AuthPasswordToggle(
    private val passwordVisibleDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        var passwordVisible by passwordVisibleDelegate
        // The click writes back the negated current value, so true becomes false and false becomes
        // true.
        PasswordVisibilityButton(
            passwordVisible,
            { passwordVisible = !passwordVisible },
        )
    }
}
