/*
 * Builds the auth submit button's content from a UI state snapshot and the caller's registration
 * flag. The busy flag takes precedence: while authBusy is true, only the spinner appears, whatever
 * the mode. The label appears only when authBusy is false.
 */
package ru.pelrivex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.pelrivex.app.model.UiState

internal class AuthSubmitButtonContent(
    private val state: UiState,
    private val registrationDelegate: MutableState<Boolean>,
) {
    // Content of the submit button; shows a spinner while authentication is running.
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The flag is read through the delegate, so a tab switch recomposes this content with the
        // new label.
        val registration by registrationDelegate
        if (state.authBusy) {
            CircularProgressIndicator(
                modifier = Modifier
                    .size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The label follows the mode: with registration true it shows the register action
            // string, and with false it shows the login one.
            Text(
                text = stringResource(
                    id = if (registration) {
                        R.string.register_action
                    } else {
                        R.string.login_action
                    },
                ),
                fontWeight = FontWeight.Black,
            )
        }
    }
}
