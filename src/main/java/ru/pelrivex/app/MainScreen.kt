package ru.pelrivex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.pelrivex.app.model.AppLanguage
import ru.pelrivex.app.model.ConversationMode
import ru.pelrivex.app.model.EarSide
import ru.pelrivex.app.model.PhoneRoomPhase
import ru.pelrivex.app.model.PhoneRoomPrimaryAction
import ru.pelrivex.app.model.SessionPhase
import ru.pelrivex.app.model.UiState
import ru.pelrivex.app.ui.Coral
import ru.pelrivex.app.ui.CoralDark
import ru.pelrivex.app.ui.Ink
import ru.pelrivex.app.ui.Muted
import ru.pelrivex.app.ui.Paper
import ru.pelrivex.app.ui.Surface

internal val languageNames = mapOf(
    AppLanguage.RU to R.string.language_ru,
    AppLanguage.EN to R.string.language_en,
    AppLanguage.VI to R.string.language_vi,
)

internal val modeNames = mapOf(
    ConversationMode.SINGLE to R.string.mode_single_speaker,
    ConversationMode.DUO to R.string.mode_two_speakers,
    ConversationMode.TWO_PHONES to R.string.mode_two_phones,
)

@Composable
internal fun MainScreen(state: UiState, viewModel: MainViewModel, onStart: () -> Unit) {
    val shareOpen = remember { mutableStateOf(false) }
    val settingsOpen = remember { mutableStateOf(false) }
    val pairingOpen = remember { mutableStateOf(false) }
    val pairingView = remember { mutableStateOf(PairingView.CHOICES) }
    val active = state.sessionPhase != SessionPhase.IDLE && state.sessionPhase != SessionPhase.ERROR
    val twoPhones = state.conversationMode == ConversationMode.TWO_PHONES
    val twoPhoneAction = PhoneRoomPrimaryAction.from(
        active, state.phoneRoomPeerOnline, state.phoneRoomReadyByMe, state.phoneRoomTranslating,
    )
    val content = MainAppPaddingContent(
        shareOpen, settingsOpen, state, active, viewModel, twoPhones, twoPhoneAction, pairingView, pairingOpen, onStart,
    )
    Scaffold(containerColor = Paper) { padding -> content(padding) }
    // Pairing is done once the other phone is in the room.
    LaunchedEffect(state.phoneRoomPeerOnline) { if (state.phoneRoomPeerOnline) pairingOpen.value = false }
    if (shareOpen.value) ShareSheet { shareOpen.value = false }
    if (settingsOpen.value) SettingsSheet(state, viewModel) { settingsOpen.value = false }
    if (pairingOpen.value) PairingSheet(state, viewModel, pairingView) { pairingOpen.value = false }
}

@Composable
internal fun BoxWithConstraintsScope.MainAppContent(
    shareOpen: MutableState<Boolean>,
    settingsOpen: MutableState<Boolean>,
    state: UiState,
    active: Boolean,
    viewModel: MainViewModel,
    twoPhones: Boolean,
    twoPhoneAction: PhoneRoomPrimaryAction,
    pairingView: MutableState<PairingView>,
    pairingOpen: MutableState<Boolean>,
    onStart: () -> Unit,
) {
    val content = MainAppBoxContent(
        shareOpen, settingsOpen, state, active, viewModel, twoPhones, twoPhoneAction, pairingView, pairingOpen, onStart,
    )
    with(content) { this@MainAppContent.invoke() }
}

@Composable
internal fun Header(onShare: () -> Unit, onSettings: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.ic_launcher_foreground), null, Modifier.size(34.dp))
        Text(
            stringResource(R.string.app_name),
            Modifier.padding(start = 10.dp).weight(1f),
            color = Ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
        )
        IconButton(onClick = onShare, content = MainActivityComposableSingletons.shareIcon)
        IconButton(onClick = onSettings, content = MainActivityComposableSingletons.settingsIcon)
    }
}

/** A label over one chip per option; the selected option's chip is marked. */
@Composable
internal fun <T> ChoiceRow(label: String, options: Collection<T>, selected: T, names: Map<T, Int>, enabled: Boolean, onPick: (T) -> Unit) {
    Text(label, Modifier.padding(top = 6.dp), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    Row {
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onPick(option) },
                label = { Text(stringResource(names.getValue(option))) },
                modifier = Modifier.padding(end = 6.dp),
                enabled = enabled,
            )
        }
    }
}

@Composable
internal fun LanguagePairSelector(
    first: AppLanguage,
    second: AppLanguage,
    mode: ConversationMode,
    enabled: Boolean,
    modifier: Modifier,
    onFirst: (AppLanguage) -> Unit,
    onSecond: (AppLanguage) -> Unit,
    onMode: (ConversationMode) -> Unit,
    onSwap: () -> Unit,
) {
    val twoPhones = mode == ConversationMode.TWO_PHONES
    Column(modifier) {
        val firstLabel = if (twoPhones) R.string.first_language else R.string.source_language
        ChoiceRow(stringResource(firstLabel), languageNames.keys, first, languageNames, enabled, onFirst)
        val secondLabel = if (twoPhones) R.string.second_language else R.string.translate_to
        ChoiceRow(stringResource(secondLabel), languageNames.keys, second, languageNames, enabled, onSecond)
        TextButton(onClick = onSwap, enabled = enabled) { Text(stringResource(R.string.swap_languages), color = Coral) }
        ChoiceRow(stringResource(R.string.conversation_mode), modeNames.keys, mode, modeNames, enabled, onMode)
    }
}

/** Two speakers: the language heard in each ear, and a button that swaps the ears. */
@Composable
internal fun EarRoutingSelector(
    earA: AppLanguage,
    earB: AppLanguage,
    sourceEarA: EarSide,
    enabled: Boolean,
    modifier: Modifier,
    onEarA: (AppLanguage) -> Unit,
    onEarB: (AppLanguage) -> Unit,
    onSourceEar: () -> Unit,
) {
    val leftIsA = sourceEarA == EarSide.LEFT
    Column(modifier) {
        ChoiceRow(stringResource(R.string.left_ear), languageNames.keys, if (leftIsA) earA else earB, languageNames, enabled, if (leftIsA) onEarA else onEarB)
        ChoiceRow(stringResource(R.string.right_ear), languageNames.keys, if (leftIsA) earB else earA, languageNames, enabled, if (leftIsA) onEarB else onEarA)
        OutlinedButton(onClick = onSourceEar, enabled = enabled, modifier = Modifier.padding(top = 6.dp)) {
            MainActivityComposableSingletons.swapEarsIcon(this)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.swap_ears), color = Ink)
        }
    }
}

@Composable
internal fun TranscriptArea(state: UiState, active: Boolean, modifier: Modifier, onClear: () -> Unit) {
    val fontSize = state.transcriptFontSize.sp
    Card(
        modifier = modifier.clickable(onClick = onClear),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = Surface),
    ) {
        Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState())) {
            Text(stringResource(R.string.transcription), color = Muted, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            val duo = state.conversationMode == ConversationMode.DUO
            when {
                !state.transcriptEnabled -> Text(stringResource(R.string.transcription_disabled_status), color = Muted)
                duo && (state.sourceTranscript.isNotBlank() || state.targetTranscript.isNotBlank()) -> {
                    Text(state.sourceTranscript, color = Ink, fontSize = fontSize)
                    Text(state.targetTranscript, Modifier.padding(top = 12.dp), color = CoralDark, fontSize = fontSize)
                }
                state.currentTranscript.isNotBlank() -> Text(state.currentTranscript, color = Ink, fontSize = fontSize)
                else -> Text(stringResource(if (active) R.string.waiting_speech else R.string.transcription_hint), color = Muted)
            }
        }
    }
}

@Composable
internal fun phoneRoomStatusText(state: UiState): String = stringResource(
    when {
        state.phoneRoomTranslating -> R.string.phone_room_translation_active
        state.phoneRoomPhase == PhoneRoomPhase.CONNECTING -> R.string.phone_room_connecting
        !state.phoneRoomPeerOnline -> R.string.phone_room_connect_second_phone
        !state.phoneRoomPeerHeadsetConnected -> R.string.phone_room_waiting_peer_headphones
        state.phoneRoomReadyByMe -> R.string.phone_room_waiting_start
        state.phoneRoomReadyByPeer -> R.string.phone_room_peer_waiting_start
        else -> R.string.phone_room_ready
    },
)

@Composable
internal fun mainButtonColor(state: UiState, active: Boolean): Color =
    if (active || state.phoneRoomTranslating) CoralDark else Coral

@Composable
internal fun buttonLabel(active: Boolean, state: UiState) {
    val label = if (state.conversationMode != ConversationMode.TWO_PHONES) {
        if (active) R.string.stop else R.string.start_translation
    } else {
        when (PhoneRoomPrimaryAction.from(active, state.phoneRoomPeerOnline, state.phoneRoomReadyByMe, state.phoneRoomTranslating)) {
            PhoneRoomPrimaryAction.CONNECT_PHONE -> R.string.phone_room_connect_phone
            PhoneRoomPrimaryAction.START -> R.string.phone_room_start
            PhoneRoomPrimaryAction.WAITING_PEER -> R.string.phone_room_waiting_start
            PhoneRoomPrimaryAction.STOP -> R.string.stop
        }
    }
    Text(stringResource(label), fontWeight = FontWeight.Black, fontSize = 17.sp)
}
