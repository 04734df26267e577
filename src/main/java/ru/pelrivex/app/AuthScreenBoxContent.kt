/*
 * Draws the sign-in and sign-up form inside a card, and sizes it by the height the enclosing
 * BoxWithConstraints allows. Every field's text and each visibility flag live in MutableState
 * objects held by the caller. The composable only reads and writes those objects, and recomposes
 * when they change. The registration flag chooses the selected tab, whether the confirmation field
 * appears, and which view model call the button makes. Feedback arrives through uiState: its
 * message is shown under the fields, and its busy flag blocks submitting.
 */
package ru.pelrivex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelrivex.app.model.UiState
import ru.pelrivex.app.ui.Coral
import ru.pelrivex.app.ui.Ink
import ru.pelrivex.app.ui.Muted
import ru.pelrivex.app.ui.Surface

/**
 * The scope is used only to read maxHeight. The caller holds every other value, so those states
 * must outlive recomposition or typed text and toggles would reset.
 */
@Composable
internal fun AuthScreenBoxContent(
    scope: BoxWithConstraintsScope,
    username: MutableState<String>,
    password: MutableState<String>,
    confirmation: MutableState<String>,
    uiState: UiState,
    registration: MutableState<Boolean>,
    viewModel: MainViewModel,
    confirmationVisible: MutableState<Boolean>,
    passwordVisible: MutableState<Boolean>,
) {
    // For example, a 640.dp-tall box makes compact true, which gives 18.dp padding, a 66.dp icon
    // and a 25.sp title. At 700.dp or more, the 24.dp, 82.dp and 29.sp values apply.
    val maxHeight = scope.maxHeight
    // Short screens get a denser layout
    val compact: Boolean = maxHeight < 700.dp

    // The inner Column scrolls vertically, so the form stays reachable on short screens once the
    // confirmation field and message text add height.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
        content = {
            Column(
                modifier = Modifier
                    .padding(if (compact) 18.dp else 24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // A null contentDescription marks the icon as decorative for accessibility
                // services.
                Image(
                    painter = painterResource(id = R.drawable.ic_launcher_foreground),
                    contentDescription = null,
                    modifier = Modifier.size(if (compact) 66.dp else 82.dp),
                )

                Text(
                    text = stringResource(id = R.string.welcome),
                    color = Ink,
                    fontSize = if (compact) 25.sp else 29.sp,
                    fontWeight = FontWeight.Black,
                )

                Text(
                    text = stringResource(id = R.string.auth_subtitle),
                    modifier = Modifier.padding(bottom = 16.dp, top = 3.dp),
                    color = Muted,
                    textAlign = TextAlign.Center,
                )

                // Tab 0 is sign-in and tab 1 is sign-up. The selected index is derived from
                // registration.value, so a tab only shows as selected after that state flips;
                // authTabs receives it for that reason.
                TabRow(
                    selectedTabIndex = if (registration.value) 1 else 0,
                    containerColor = Color.Transparent,
                    contentColor = Coral,
                    tabs = { authTabs(registration, confirmationVisible, viewModel) },
                )

                val usernameText = username.value
                // Each keystroke is written straight into caller state without trimming or
                // validation, and the field shows it on the next recomposition.
                OutlinedTextField(
                    value = usernameText,
                    onValueChange = {
                        username.value = it
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 14.dp),
                    label = usernameLabel,
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )

                val passwordText = password.value
                OutlinedTextField(
                    value = passwordText,
                    onValueChange = {
                        password.value = it
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 9.dp),
                    label = passwordLabel,
                    trailingIcon = { passwordToggle(passwordVisible) },
                    visualTransformation = if (passwordVisible.value) {
                        VisualTransformation.None
                    } else {
                        PasswordVisualTransformation()
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )

                // The confirmation field is composed only in sign-up mode. Its text stays in
                // confirmation while hidden, so switching back to sign-up shows the earlier entry.
                if (registration.value) {
                    val confirmationText = confirmation.value
                    OutlinedTextField(
                        value = confirmationText,
                        onValueChange = {
                            confirmation.value = it
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 9.dp),
                        label = confirmationLabel,
                        trailingIcon = { confirmationToggle(confirmationVisible) },
                        visualTransformation = if (confirmationVisible.value) {
                            VisualTransformation.None
                        } else {
                            PasswordVisualTransformation()
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(16.dp),
                    )
                }

                // An empty or whitespace-only message shows nothing, so the view model can clear
                // feedback with a blank string.
                if (uiState.authMessage.isNotBlank()) {
                    Text(
                        text = uiState.authMessage,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 10.dp),
                        color = WarningRed,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // For example, sign-in mode with username "a" and password " " gives false,
                // because the password is blank. The confirmation is checked only when
                // registration is true. authBusy keeps the button disabled while a request is
                // running.
                val canSubmit: Boolean = !uiState.authBusy &&
                    !username.value.isBlank() &&
                    !password.value.isBlank() &&
                    (!registration.value || !confirmation.value.isBlank())

                // Height is applied before padding, so the 10.dp top padding comes out of the
                // 54.dp. That leaves 44.dp for the visible button.
                Button(
                    onClick = {
                        if (registration.value) {
                            // The confirmation is passed as typed. This code never compares it
                            // with the password.
                            viewModel.register(
                                username.value,
                                password.value,
                                confirmation.value,
                            )
                        } else {
                            // Sign-in sends only the username and password; any confirmation text
                            // is ignored.
                            viewModel.login(username.value, password.value)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(54.dp)
                        .padding(top = 10.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(18.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Coral),
                    content = { authButtonLabel(uiState, registration) },
                )
            }
        },
    )
}
