package ru.pelrivex.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.pelrivex.app.model.UiState

/** Colour of auth errors, warnings and hints on every screen: the theme's error colour. */
internal val WarningRed: Color
    @Composable get() = MaterialTheme.colorScheme.error

internal val usernameLabel: @Composable () -> Unit = { Text(stringResource(R.string.username)) }
internal val passwordLabel: @Composable () -> Unit = { Text(stringResource(R.string.password)) }
internal val confirmationLabel: @Composable () -> Unit = { Text(stringResource(R.string.repeat_password)) }

@Composable
internal fun authTabs(registration: MutableState<Boolean>, confirmationVisible: MutableState<Boolean>, viewModel: MainViewModel) =
    AuthScreenTabsContent(registration, confirmationVisible, viewModel)()

@Composable
internal fun passwordToggle(passwordVisible: MutableState<Boolean>) = AuthPasswordToggle(passwordVisible)()

@Composable
internal fun confirmationToggle(confirmationVisible: MutableState<Boolean>) = AuthConfirmationToggle(confirmationVisible)()

@Composable
internal fun RowScope.authButtonLabel(state: UiState, registration: MutableState<Boolean>) =
    AuthSubmitButtonContent(state, registration)(this)

@Composable
internal fun PasswordVisibilityButton(visible: Boolean, onToggle: () -> Unit) {
    IconButton(onClick = onToggle) {
        Icon(
            if (visible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
            stringResource(if (visible) R.string.hide_password else R.string.show_password),
        )
    }
}

@Composable
internal fun AuthScreen(state: UiState, viewModel: MainViewModel) {
    val username = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    val confirmation = rememberSaveable { mutableStateOf("") }
    val registration = rememberSaveable { mutableStateOf(false) }
    val passwordVisible = rememberSaveable { mutableStateOf(false) }
    val confirmationVisible = rememberSaveable { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
        AuthScreenBoxContent(this, username, password, confirmation, state, registration, viewModel, confirmationVisible, passwordVisible)
    }
}
