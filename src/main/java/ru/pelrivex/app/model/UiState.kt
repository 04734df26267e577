/*
 * Holds one immutable snapshot of the app's state: translation direction and session phase, audio
 * and backend readiness, live transcript and translation text, display and voice settings, the
 * two-phone room handshake flags and invite details, authentication status, and update
 * information. As a data class it compares by all fields, and changes are made by copying rather
 * than mutating.
 */
package ru.pelrivex.app.model

/**
 * Every field has a default, so UiState() gives the starting state: nothing listening or
 * connected, every room flag false, blank texts, zero latency, normal voice speed 1.0, font size
 * 24 and auth status CHECKING. state.copy(isListening = true) returns a new instance with only
 * that field changed.
 */
data class UiState(
    val direction: Direction = Direction.VI_RU,
    val sessionPhase: SessionPhase = SessionPhase.IDLE,
    val isListening: Boolean = false,
    val microphoneReady: Boolean = false,
    val headsetConnected: Boolean = false,
    val backendReady: Boolean = false,
    val currentTranscript: String = "",
    val currentTranslation: String = "",
    val latencyMs: Int = 0,
    val voiceSpeed: Float = 1.0f,
    val transcriptFontSize: Float = 24f,
    val transcriptEnabled: Boolean = true,
    val conversationMode: ConversationMode = ConversationMode.SINGLE,
    val sourceEar: EarSide = EarSide.LEFT,
    val themeMode: AppThemeMode = AppThemeMode.SYSTEM,
    val phoneRoomCode: String = "",
    val phoneRoomJoinCode: String = "",
    val phoneRoomPhase: PhoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
    val phoneRoomPeerOnline: Boolean = false,
    val phoneRoomPeerHeadsetConnected: Boolean = false,
    val phoneRoomCanRequest: Boolean = false,
    val phoneRoomRequestByMe: Boolean = false,
    val phoneRoomRequestByPeer: Boolean = false,
    val phoneRoomCanStart: Boolean = false,
    val phoneRoomReadyByMe: Boolean = false,
    val phoneRoomReadyByPeer: Boolean = false,
    val phoneRoomAccepted: Boolean = false,
    val phoneRoomTranslating: Boolean = false,
    val phoneInviteToken: String = "",
    val phoneInviteUrl: String = "",
    val phoneInviteExpiresAt: Double = 0.0,
    val error: String = "",
    val authStatus: AuthStatus = AuthStatus.CHECKING,
    val authBusy: Boolean = false,
    val authMessage: String = "",
    val authUsername: String = "",
    val sourceTranscript: String = "",
    val targetTranscript: String = "",
    val updateRequired: Boolean = false,
    val updateVersionName: String = "",
    val updateDownloadUrl: String = ""
)
