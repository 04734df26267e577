/*
 * Builds the main screen as one column inside a BoxWithConstraints: a header, a language or
 * ear-routing selector, the transcript, hint/status and error lines, and a full-width primary
 * button. The UiState snapshot and flags passed to the constructor are only read, while the
 * MutableState holders belong to the caller and are written by click handlers so the caller can
 * open its share, settings and pairing dialogs. Whether the button is enabled and what its click
 * does both depend on twoPhones, active, headset state and twoPhoneAction.
 */
package ru.pelrivex.app

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelrivex.app.model.ConversationMode
import ru.pelrivex.app.model.PhoneRoomPrimaryAction
import ru.pelrivex.app.model.UiState
import ru.pelrivex.app.ui.Ink
import ru.pelrivex.app.ui.Lavender
import ru.pelrivex.app.ui.Muted

/**
 * The MutableState parameters are shared with the caller; this class only ever sets them to true
 * or to PairingView.CHOICES and never resets them.
 */
internal class MainAppBoxContent(
    private val shareOpen:     MutableState<Boolean>,
    private val settingsOpen:  MutableState<Boolean>,
    private val state:         UiState,
    private val active:        Boolean,
    private val viewModel:     MainViewModel,
    private val twoPhones:     Boolean,
    private val twoPhoneAction: PhoneRoomPrimaryAction?,
    private val pairingView:   MutableState<PairingView>,
    private val pairingOpen:   MutableState<Boolean>,
    private val onStart:       () -> Unit
) {
    /**
     * Declared as an operator extension on BoxWithConstraintsScope so maxHeight is readable, which
     * means it can only be invoked from inside a BoxWithConstraints.
     */
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
            // Strict less-than: a 700.dp box is compact (paddings 14/8, button 54.dp), while
            // exactly 720.dp uses the roomy values (20/12, 60.dp).
            val compactHeight = maxHeight < 720.dp
            val horizontalPadding = if (compactHeight) 14.dp else 20.dp
            val verticalPadding = if (compactHeight) 8.dp else 12.dp
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = horizontalPadding, vertical = verticalPadding)
            ) {
                Header(
                    onShare    = { shareOpen.value = true },
                    onSettings = { settingsOpen.value = true }
                )

                // DUO mode swaps the pair selector for per-ear routing; both selectors feed the
                // same source/target view model setters and are disabled while a session is
                // active.
                if (state.conversationMode == ConversationMode.DUO) {
                    EarRoutingSelector(
                        earA = state.direction.source,
                        earB = state.direction.target,
                        sourceEarA = state.sourceEar,
                        enabled = !active,
                        modifier = Modifier.padding(top = verticalPadding),
                        onEarA = viewModel::selectSourceLanguage,
                        onEarB = viewModel::selectTargetLanguage,
                        onSourceEar = viewModel::swapEarChannels
                    )
                } else {
                    LanguagePairSelector(
                        first = state.direction.source,
                        second = state.direction.target,
                        mode = state.conversationMode,
                        enabled = !active,
                        modifier = Modifier.padding(top = verticalPadding),
                        onFirst = viewModel::selectSourceLanguage,
                        onSecond = viewModel::selectTargetLanguage,
                        onMode = viewModel::setConversationMode,
                        onSwap = viewModel::swapLanguages
                    )
                }

                // weight(1f) gives the transcript all height left after the fixed rows, which
                // keeps the button pinned to the bottom.
                TranscriptArea(
                    state      = state,
                    active     = active,
                    modifier   = Modifier.fillMaxWidth().weight(1f).padding(top = verticalPadding),
                    onClear    = viewModel::clearTranscriptPage
                )

                // The headset hint wins over the two-phone status: when idle without headphones,
                // the room status is hidden even in two-phone mode.
                if (!active && !state.headsetConnected) {
                    Text(
                        text      = stringResource(R.string.connect_headphones_hint),
                        modifier  = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color     = WarningRed,
                        fontSize  = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                } else if (twoPhones) {
                    val statusText = phoneRoomStatusText(state)
                    // Muted only when neither flag holds; for example canStart false with
                    // readyByPeer true still renders in Ink.
                    val statusColor = if (!state.phoneRoomCanStart && !state.phoneRoomReadyByPeer) Muted else Ink
                    Text(
                        text      = statusText,
                        modifier  = Modifier.fillMaxWidth().padding(top = 8.dp),
                        color     = statusColor,
                        fontSize  = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                }
                // Shown independently of the hint/status branch; whitespace-only errors count as
                // blank and stay hidden.
                if (state.error.isNotBlank()) {
                    Text(
                        text      = state.error,
                        modifier  = Modifier.fillMaxWidth().padding(top = 6.dp),
                        color     = WarningRed,
                        fontSize  = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }

                // Во время сеанса кнопка доступна всегда; без гарнитуры — нет.
                // В режиме двух телефонов доступность зависит от действия комнаты.
                val enabled = when {
                    // Single phone: active keeps the button usable so the session can be stopped;
                    // idle requires a connected headset.
                    !twoPhones -> active || state.headsetConnected
                    active     -> true
                    // Reached only when two-phone and idle, so a missing headset disables every
                    // room action.
                    !state.headsetConnected -> false
                    else -> when (twoPhoneAction) {
                        PhoneRoomPrimaryAction.CONNECT_PHONE -> true
                        // START is the only action whose availability comes from room state rather
                        // than being fixed.
                        PhoneRoomPrimaryAction.START -> state.phoneRoomCanStart
                        PhoneRoomPrimaryAction.WAITING_PEER -> false
                        PhoneRoomPrimaryAction.STOP -> true
                        // No known room action leaves the button disabled.
                        null -> false
                    }
                }
                Button(
                    onClick = {
                        if (twoPhones && twoPhoneAction == PhoneRoomPrimaryAction.CONNECT_PHONE) {
                            // The view is set before the flag so the dialog opens on the choices
                            // screen; this branch ignores active, so CONNECT_PHONE opens pairing
                            // even mid-session.
                            pairingView.value = PairingView.CHOICES
                            pairingOpen.value = true
                        } else {
                            // Starting goes through the caller's onStart callback, while stopping
                            // calls the view model directly.
                            if (active) viewModel.stop() else onStart()
                        }
                    },
                    enabled   = enabled,
                    modifier  = Modifier.fillMaxWidth().height(if (compactHeight) 54.dp else 60.dp).padding(top = 8.dp),
                    shape     = RoundedCornerShape(19.dp),
                    colors    = ButtonDefaults.buttonColors(containerColor = mainButtonColor(state, active),
                        disabledContainerColor = Lavender,
                        disabledContentColor = Muted)
                ) {
                    buttonLabel(active, state)
                }

            }
    }
}
