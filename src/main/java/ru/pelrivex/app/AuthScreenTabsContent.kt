/*
 * Draws two tabs that switch the auth screen between login and registration. Both tabs write the
 * mode into caller-owned state. Each switch also asks the view model to clear its auth message.
 */
package ru.pelrivex.app

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

internal class AuthScreenTabsContent(
    private val registrationDelegate: MutableState<Boolean>,
    private val confirmationVisibleDelegate: MutableState<Boolean>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke() {
        var registration by registrationDelegate
        var confirmationVisible by confirmationVisibleDelegate
        // The login tab counts as selected whenever registration is false. Choosing it also resets
        // confirmationVisible to false. The registration tab leaves that flag as it was.
        Tab(
            selected = !registration,
            onClick = {
                registration = false
                confirmationVisible = false
                viewModel.clearAuthMessage()
            },
            text = { Text(stringResource(R.string.login_action)) },
        )
        // Clicking this tab while registration is already true still clears the auth message.
        Tab(
            selected = registration,
            onClick = {
                registration = true
                viewModel.clearAuthMessage()
            },
            text = { Text(stringResource(R.string.register_action)) },
        )
    }
}
