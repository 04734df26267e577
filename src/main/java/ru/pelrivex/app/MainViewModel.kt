/*
 * Holds the app's whole screen state in one StateFlow and drives sign-in, update checks, language
 * and mode settings, phone-pair rooms and live translation sessions. Settings, the access token
 * and the cached update requirement live in one private preferences file, which loadState reads
 * once when the view model is built. start() begins microphone capture and a foreground service,
 * then connectPipeline opens one of four pipelines: a single Gemini Live stream, two mirrored
 * streams for DUO, a phone-room stream whose output goes to the peer, or a cascade of speech
 * recognition plus a session socket. Captured audio queues until the pipeline opens the audio
 * sink, and failing or dropped connections all lead into one scheduleReconnect retry loop. An
 * auto-stop guard polled every 500 ms and a ten-minute forget window end idle sessions and stale
 * room pairings.
 */
package ru.pelrivex.app

import android.app.Application
import android.content.Context
import android.content.Intent
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.pelrivex.app.audio.AudioCapture
import ru.pelrivex.app.audio.AudioChannel
import ru.pelrivex.app.audio.AudioPlayer
import ru.pelrivex.app.model.AppLanguage
import ru.pelrivex.app.model.AppThemeMode
import ru.pelrivex.app.model.AuthStatus
import ru.pelrivex.app.model.ConversationMode
import ru.pelrivex.app.model.Direction
import ru.pelrivex.app.model.EarSide
import ru.pelrivex.app.model.PhoneInvitePayload
import ru.pelrivex.app.model.PhoneRoomPhase
import ru.pelrivex.app.model.SessionPhase
import ru.pelrivex.app.model.TranscriptLanguageRouter
import ru.pelrivex.app.model.UiState
import ru.pelrivex.app.network.ApiClient
import ru.pelrivex.app.network.DeepgramClient
import ru.pelrivex.app.network.GeminiLiveClient
import ru.pelrivex.app.network.PhoneRoomClient
import ru.pelrivex.app.network.SessionClient

/**
 * As an AndroidViewModel it can reach the Application for preferences, strings and system
 * services; onCleared is where the device callback, the audio player and the HTTP executor are
 * released.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every write to this file uses apply(), so it is asynchronous and never blocks the calling
     * thread, including the IO coroutines that store the token.
     */
    private val preferences = application.getSharedPreferences("pelrivex", Context.MODE_PRIVATE)
    internal val apiClient = ApiClient()
    internal val audioCapture = AudioCapture(application)
    internal val audioPlayer = AudioPlayer(application)
    /**
     * Fed by routeAudioChunk and the note* helpers with audio and text activity, and polled by the
     * watchdog that startAutoStopWatchdog launches.
     */
    private val autoStopGuard = SessionAutoStopGuard()
    private val audioManager = application.getSystemService(AudioManager::class.java)
    /**
     * loadState reads preferences, so this property must stay below preferences: Kotlin runs
     * property initializers in declaration order. It is internal so the package-level callback
     * helpers can update it.
     */
    internal val _state = MutableStateFlow(loadState())
    private var sessionClient: SessionClient? = null
    /**
     * The only live client in single and phone-room modes; in DUO it handles the chosen direction
     * while reverseGeminiClient handles the opposite one.
     */
    internal var geminiClient: GeminiLiveClient? = null
    /**
     * The DUO ready flags are reset on every connect, reconnect and stop; activateDuoAudioIfReady
     * acts only when both are true, duoAudioActivated is false and a session is active, so it runs
     * once per connection.
     */
    internal var duoPrimaryReady = false
    internal var duoReverseReady = false
    private var duoAudioActivated = false
    private var reverseGeminiClient: GeminiLiveClient? = null
    internal var phoneRoomClient: PhoneRoomClient? = null
    internal var deepgramClient: DeepgramClient? = null
    /**
     * Turned on by any cascade connect or recognition failure; the next connect then skips
     * fetching a recognition token, passes an empty token and sets proxy=true. Only stop() turns
     * it off again.
     */
    private var useSttProxy = false
    /**
     * Replaced on each non-DUO, non-room connect by the route's model id, or this default when the
     * route is missing or its id is blank.
     */
    private var activeSttModelId = "nova-3"
    /**
     * Master session flag: callbacks, the retry loop, the drain loop and the watchdog all check it
     * and stand down when it is false. Set true only in start(); cleared by stop(),
     * stopPhoneRoomLocalOnly, start's failure path and the end of a failed retry loop.
     */
    internal var active = false
    /**
     * Holds "gemini-live", "cascade" or empty between sessions; it gates usage recording and the
     * first-input metric, and is sent with every metric.
     */
    private var activePipeline = ""
    /**
     * Zero means no session is running; recordClientMetric and recordGeminiUsageIfNeeded send
     * nothing while it is zero.
     */
    private var sessionStartedAtMs = 0L
    private var geminiUsageRecorded = false
    /**
     * Directions billed when a live session ends: one for single and room modes, both for DUO,
     * none for cascade.
     */
    private var liveUsageDirections = emptySet<Direction>()
    /**
     * Final recognition segments of the cascade pipeline joined with spaces; interim text is shown
     * after it but never stored here.
     */
    private var cascadeCommittedTranscript = ""
    private var firstInputMetricRecorded = false
    private var firstAudioMetricRecorded = false
    private var autoStopJob: Job? = null
    private var reconnectJob: Job? = null
    private var transcriptClearJob: Job? = null
    private var audioDrainJob: Job? = null
    private var phoneRoomForgetJob: Job? = null
    /**
     * Null means mic chunks are queued in pendingAudioChunks instead of being sent. Read and
     * written only under audioBufferLock.
     */
    private var audioSink: ((ByteArray) -> Unit)? = null
    private val audioBufferLock = Any()
    private val pendingAudioChunks = ArrayDeque<ByteArray>()
    /**
     * Incremented when a cascade translation starts and decremented when it arrives, clamped at
     * zero, so a result without a matching start cannot drive it negative.
     */
    private var translationsInFlight = 0
    /**
     * Chooses SPEAKING over LISTENING when a transcript arrives; live listeners set it on their
     * first audio chunk and the cascade clears it when an audio segment ends.
     */
    private var audioPlaying = false
    /**
     * An empty string means signed out: room actions, metrics and usage records all return early
     * while it is blank.
     */
    private var accessToken = preferences.getString("access_token", "").orEmpty()
    /**
     * Generated once per install and stored straight away, so every room, invite and rejoin
     * presents the same client id.
     */
    private val phoneRoomClientId = preferences.getString("phone_room_client_id", null) ?: UUID.randomUUID().toString().also {
        preferences.edit().putString("phone_room_client_id", it).apply()
    }
    /**
     * Any added or removed device triggers a full rescan rather than inspecting the changed
     * devices.
     */
    private val audioDeviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) { refreshDevices() }
        override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) { refreshDevices() }
    }
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Device state and the cached update gate are applied synchronously so the first frame is
     * correct; the network checks run afterwards on IO.
     */
    init {
        audioManager.registerAudioDeviceCallback(audioDeviceCallback, null)
        refreshDevices()
        applyCachedUpdateRequirement()
        viewModelScope.launch(Dispatchers.IO) {
            // A failed update check is ignored and the cached requirement from
            // applyCachedUpdateRequirement stays in force.
            runCatching { apiClient.getAndroidUpdate() }.getOrNull()?.let(::applyAndroidUpdate)
            _state.update { it.copy(backendReady = apiClient.healthReady()) }
            if (accessToken.isBlank()) {
                _state.update { it.copy(authStatus = AuthStatus.SIGNED_OUT) }
            } else {
                // Any failure here, a network error as well as a rejected token, clears the stored
                // token and shows the signed-out screen.
                runCatching { apiClient.currentUser(accessToken) }
                    .onSuccess { user ->
                        _state.update { it.copy(authStatus = AuthStatus.APPROVED, authUsername = user) }
                    }
                    .onFailure {
                        clearAccessToken()
                        _state.update { it.copy(authStatus = AuthStatus.SIGNED_OUT) }
                    }
            }
        }
    }

    private companion object {
        /**
         * Cap on queued mic chunks while no sink is open; when it is reached the oldest chunk is
         * dropped for each new one.
         */
        private const val MAX_PENDING_AUDIO_CHUNKS = 600
        private const val AUTO_STOP_CHECK_INTERVAL_MS = 500L
        /**
         * 10 × 60 × 1000 = 600,000 ms, ten minutes.
         */
        private const val PHONE_ROOM_FORGET_WINDOW_MS = 10 * 60 * 1000L
        /**
         * 16,000 samples per second × 1 channel × 2 bytes ÷ 1000 = 32 bytes per millisecond; used
         * to convert mic chunk sizes into durations.
         */
        private const val PCM_16K_MONO_BYTES_PER_MS = 16_000 * 1 * 2 / 1_000
        /**
         * 24,000 × 1 × 2 ÷ 1000 = 48 bytes per millisecond; used to convert output audio chunk
         * sizes into durations.
         */
        private const val PCM_24K_MONO_BYTES_PER_MS = 24_000 * 1 * 2 / 1_000
    }

    fun downloadRequiredUpdate() {
        // A blank stored address falls back to the built-in download address, and a value starting
        // with "/" is treated as a path on that same host.
        val rawDestination = _state.value.updateDownloadUrl.takeIf(String::isNotBlank) ?: "https://downloads.example/download/app.apk"
        val absoluteDestination = if (rawDestination.startsWith("/")) "https://downloads.example$rawDestination" else rawDestination
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(absoluteDestination)).apply {
            // NEW_TASK is required because the activity is started from the Application context,
            // not from an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // If no app can open the address, or the start fails for any other reason, only an error
        // message is shown.
        runCatching { getApplication<Application>().startActivity(intent) }.onFailure {
            _state.update { it.copy(error = "Не удалось открыть ссылку на APK") }
        }
    }

    /**
     * Ignored while another auth request is running; the busy flag is set before the request
     * launches so the form can disable itself.
     */
    fun login(username: String, password: String) {
        if (_state.value.authBusy) return
        _state.update { it.copy(authBusy = true, authMessage = "") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { apiClient.login(username, password) }
                .onSuccess { result ->
                    accessToken = result.accessToken
                    preferences.edit().putString("access_token", result.accessToken).apply()
                    _state.update {
                        it.copy(authBusy = false, authStatus = AuthStatus.APPROVED, authUsername = result.username, authMessage = "")
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(authBusy = false, authMessage = apiClient.errorMessage(getApplication(), error)) }
                }
        }
    }

    /**
     * A successful registration stores no token and leaves the account PENDING; the trimmed name
     * is kept only for display.
     */
    fun register(username: String, password: String, passwordConfirm: String) {
        if (_state.value.authBusy) return
        _state.update { it.copy(authBusy = true, authMessage = "") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { apiClient.register(username, password, passwordConfirm) }
                .onSuccess {
                    _state.update {
                        it.copy(authBusy = false, authStatus = AuthStatus.PENDING, authUsername = username.trim(), authMessage = "")
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(authBusy = false, authMessage = apiClient.errorMessage(getApplication(), error)) }
                }
        }
    }

    /**
     * Changes only the screen; neither the stored token nor the session is touched.
     */
    fun backToLogin() {
        _state.update {
            it.copy(authStatus = AuthStatus.SIGNED_OUT, authMessage = "")
        }
    }

    fun logout() {
        // The token is captured before clearAccessToken empties it, because the server logout runs
        // later on IO.
        val token = accessToken
        // stop() has to run before the token is cleared: its session_stop metric and usage record
        // return early when the token is blank.
        stop()
        disconnectPhoneRoom()
        clearAccessToken()
        _state.update {
            it.copy(
                authStatus = AuthStatus.SIGNED_OUT,
                authMessage = "",
                authUsername = "",
            )
        }
        viewModelScope.launch(Dispatchers.IO) { apiClient.logout(token) }
    }

    /**
     * On success the token is dropped locally and the user must sign in again with the new
     * password; the message explains why.
     */
    fun changePassword(current: String, next: String, confirmation: String) {
        if (_state.value.authBusy) return
        _state.update { it.copy(authBusy = true, authMessage = "") }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { apiClient.changePassword(accessToken, current, next, confirmation) }
                .onSuccess {
                    clearAccessToken()
                    _state.update {
                        it.copy(
                            authBusy = false,
                            authStatus = AuthStatus.SIGNED_OUT,
                            authUsername = "",
                            authMessage = getApplication<Application>().getString(R.string.password_changed_login_again),
                        )
                    }
                }
                .onFailure { error ->
                    _state.update { it.copy(authBusy = false, authMessage = apiClient.errorMessage(getApplication(), error)) }
                }
        }
    }

    fun clearAuthMessage() {
        _state.update { it.copy(authMessage = "") }
    }

    /**
     * Only records the flag; start() checks sign-in and the headset, not this value.
     */
    fun setMicrophoneReady(ready: Boolean) {
        _state.update { it.copy(microphoneReady = ready) }
    }

    /**
     * Rejoins only a room whose code is still remembered, which is the case after
     * handleAppBackgrounded kept the pairing and the forget window has not yet cleared it.
     */
    fun handleAppForegrounded() {
        val current = _state.value
        if (current.authStatus == AuthStatus.APPROVED &&
            current.conversationMode == ConversationMode.TWO_PHONES &&
            phoneRoomClient == null &&
            current.phoneRoomCode.isNotBlank()
        ) {
            connectPhoneRoom(current.phoneRoomCode)
        }
    }

    /**
     * A running session always stops in the background; a room connection is closed but its
     * pairing is kept, which starts the forget window.
     */
    fun handleAppBackgrounded() {
        if (active) {
            stop()
        }
        if (_state.value.conversationMode == ConversationMode.TWO_PHONES && phoneRoomClient != null) {
            disconnectPhoneRoom(keepPairing = true)
        }
    }

    fun refreshDevices() {
        // If the device query throws, the list is empty and the headset counts as disconnected.
        val outputs = runCatching { audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).toList() }.getOrDefault(emptyList())
        val supported = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_BLUETOOTH_SCO)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            // The BLE device types exist only from API 31, so on older systems they are left out
            // of the set.
            if (Build.VERSION.SDK_INT >= 31) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }
        val headsetConnected = outputs.any { it.type in supported }
        val previousHeadset = _state.value.headsetConnected
        _state.update { it.copy(headsetConnected = headsetConnected) }
        // The room is told about the headset on every rescan, whether a session is running or not.
        phoneRoomClient?.updateHeadset(headsetConnected)
        // Only a change from connected to disconnected during a session stops it. The error is
        // written after stop() because stop() resets the phase to IDLE and clears the error.
        if (previousHeadset && !headsetConnected && active) {
            stop()
            _state.update {
                it.copy(
                    sessionPhase = SessionPhase.ERROR,
                    error = getApplication<Application>().getString(R.string.connect_headphones),
                )
            }
        }
    }

    /**
     * When the new target equals the current source, the source is replaced: RU becomes VI, VI
     * becomes RU, EN becomes VI. Example: VI→RU with target VI chosen gives source RU, so the
     * result is RU→VI.
     */
    fun selectTargetLanguage(language: AppLanguage) {
        val source = _state.value.direction.source
        val nextSource = if (source != language) source else when (language) {
            AppLanguage.RU -> AppLanguage.VI
            AppLanguage.VI -> AppLanguage.RU
            AppLanguage.EN -> AppLanguage.VI
        }
        saveDirection(Direction.fromLanguages(nextSource, language))
    }

    /**
     * Choosing the current target as the source swaps the pair. Example: RU→VI with source VI
     * chosen makes the target RU, so the result is VI→RU.
     */
    fun selectSourceLanguage(language: AppLanguage) {
        val target = _state.value.direction.target
        val nextTarget = if (target != language) target else _state.value.direction.source
        saveDirection(Direction.fromLanguages(language, nextTarget))
    }

    fun swapLanguages() {
        val state = _state.value
        // In a paired room the swap is only requested from the room; the local direction changes
        // when applyPhoneRoomState receives a room state with a different direction.
        if (state.conversationMode == ConversationMode.TWO_PHONES && state.phoneRoomCode.isNotBlank()) {
            phoneRoomClient?.swapLanguages()
            return
        }
        val current = state.direction
        saveDirection(Direction.fromLanguages(current.target, current.source))
    }

    /**
     * Transcripts are cleared because they belong to the old pair. notifyPhoneRoom is false when
     * the direction came from the room itself, so it is not sent back.
     */
    private fun saveDirection(direction: Direction, notifyPhoneRoom: Boolean = true) {
        preferences.edit().putString("direction", direction.id).apply()
        _state.update {
            it.copy(direction = direction, currentTranscript = "", sourceTranscript = "", targetTranscript = "")
        }
        if (notifyPhoneRoom && _state.value.conversationMode == ConversationMode.TWO_PHONES) {
            phoneRoomClient?.updateDirection(direction)
        }
    }

    fun setTranscriptFontSize(size: Float) {
        preferences.edit().putFloat("transcript_font_size", size).apply()
        _state.update { it.copy(transcriptFontSize = size) }
    }

    fun setConversationMode(mode: ConversationMode) {
        preferences.edit().putString("conversation_mode", mode.name).apply()
        // Leaving TWO_PHONES drops the room completely, including its code and invite.
        if (mode != ConversationMode.TWO_PHONES) {
            disconnectPhoneRoom()
        }
        clearTranscriptPage()
        _state.update { it.copy(conversationMode = mode) }
    }

    fun setPhoneRoomJoinCode(code: String) {
        // Example: "ab-12 cd9" becomes "AB-12 CD9", then "AB12CD9" after the filter, then "AB12CD"
        // after the cut to six characters.
        _state.update { it.copy(phoneRoomJoinCode = code.uppercase().filter(Char::isLetterOrDigit).take(6)) }
    }

    /**
     * Needs a signed-in user. The server returns the code, which is stored and then used to open
     * the room socket from this IO coroutine.
     */
    fun createPhoneRoom() {
        if (accessToken.isBlank()) return
        _state.update { it.copy(phoneRoomPhase = PhoneRoomPhase.CONNECTING) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { apiClient.createPhoneRoom(accessToken) }
                .onSuccess { code ->
                    _state.update { it.copy(phoneRoomCode = code, phoneRoomJoinCode = code) }
                    connectPhoneRoom(code)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                            error = apiClient.errorMessage(getApplication(), error),
                        )
                    }
                }
        }
    }

    fun createPhoneInvite() {
        if (accessToken.isBlank()) return
        _state.update { it.copy(phoneRoomPhase = PhoneRoomPhase.CONNECTING) }
        viewModelScope.launch(Dispatchers.IO) {
            // The state is read on IO after the phase update, so the invite carries the direction
            // and headset state at the moment of sending.
            val current = _state.value
            runCatching {
                apiClient.createPhoneInvite(current.direction.id, phoneRoomClientId, current.headsetConnected, accessToken)
            }
                .onSuccess { invite ->
                    _state.update {
                        it.copy(
                            phoneInviteToken = invite.inviteToken,
                            phoneInviteUrl = invite.inviteUrl,
                            phoneInviteExpiresAt = invite.expiresAt,
                            phoneRoomCode = invite.roomId,
                        )
                    }
                    // The inviting phone connects at once and waits in the room for the peer who
                    // scans the invite.
                    connectPhoneRoom(invite.roomId)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                            error = apiClient.errorMessage(getApplication(), error),
                        )
                    }
                }
        }
    }

    fun consumePhoneInvite(rawValue: String) {
        // A missing or blank token, or a signed-out user, gives the invalid-QR message without any
        // request.
        val token = PhoneInvitePayload.tokenFrom(rawValue)
        if (token.isNullOrBlank() || accessToken.isBlank()) {
            _state.update { it.copy(error = getApplication<Application>().getString(R.string.phone_pair_invalid_qr)) }
            return
        }
        _state.update { it.copy(phoneRoomPhase = PhoneRoomPhase.CONNECTING) }
        viewModelScope.launch(Dispatchers.IO) {
            val current = _state.value
            runCatching {
                apiClient.consumePhoneInvite(token, current.direction.id, phoneRoomClientId, current.headsetConnected, accessToken)
            }
                .onSuccess { join ->
                    Direction.fromId(join.direction)?.let { saveDirection(it, notifyPhoneRoom = false) }
                    _state.update {
                        it.copy(
                            phoneInviteToken = "",
                            phoneInviteUrl = "",
                            phoneInviteExpiresAt = 0.0,
                        )
                    }
                    connectPhoneRoom(join.roomId)
                }
                .onFailure { error ->
                    _state.update {
                        it.copy(
                            phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                            error = apiClient.errorMessage(getApplication(), error),
                        )
                    }
                }
        }
    }

    /**
     * The server cancel is best effort and its failures are ignored; the room is dropped and the
     * invite fields wiped regardless.
     */
    fun cancelPhoneInvite() {
        val token = _state.value.phoneInviteToken
        if (token.isNotBlank() && accessToken.isNotBlank()) {
            viewModelScope.launch(Dispatchers.IO) {
                runCatching { apiClient.cancelPhoneInvite(token, accessToken) }
            }
        }
        disconnectPhoneRoom()
    }

    fun joinPhoneRoom() {
        val code = _state.value.phoneRoomJoinCode.trim().uppercase()
        // Codes shorter than four characters, such as "AB1", are ignored, as is any join while
        // signed out.
        if (code.length < 4 || accessToken.isBlank()) return
        connectPhoneRoom(code)
    }

    fun handlePrimaryAction() {
        if (_state.value.conversationMode == ConversationMode.TWO_PHONES) {
            handlePhoneRoomAction()
        } else {
            start()
        }
    }

    /**
     * Stops when the room or this phone is translating; otherwise, with the peer online, it only
     * marks this side ready. The local session starts later, when applyPhoneRoomState sees
     * translating.
     */
    private fun handlePhoneRoomAction() {
        val state = _state.value
        if (state.phoneRoomTranslating || active) {
            stop()
        } else if (state.phoneRoomPeerOnline) {
            phoneRoomClient?.markReady()
        }
    }

    /**
     * Live listeners read the flag on every transcript, while clients and live tokens get the
     * value only at creation, so the output side changes from the next connect.
     */
    fun setTranscriptEnabled(enabled: Boolean) {
        preferences.edit().putBoolean("transcript_enabled", enabled).apply()
        clearTranscriptPage()
        _state.update { it.copy(transcriptEnabled = enabled) }
    }

    fun setThemeMode(mode: AppThemeMode) {
        preferences.edit().putString("theme_mode", mode.name).apply()
        _state.update { it.copy(themeMode = mode) }
    }

    fun swapEarChannels() {
        // DUO listeners read sourceEar on every chunk they write, so later translated audio
        // follows the new side.
        val nextSide = _state.value.sourceEar.opposite
        preferences.edit().putString("source_ear", nextSide.name).apply()
        _state.update { it.copy(sourceEar = nextSide) }
    }

    fun clearTranscriptPage() {
        _state.update {
            it.copy(
                currentTranscript = "",
                sourceTranscript = "",
                targetTranscript = "",
            )
        }
    }

    fun start() {
        // Does nothing while a session runs, when the user is not approved, or when no headset is
        // connected.
        if (active || _state.value.authStatus != AuthStatus.APPROVED || !_state.value.headsetConnected) {
            return
        }
        active = true
        sessionStartedAtMs = System.currentTimeMillis()
        geminiUsageRecorded = false
        firstInputMetricRecorded = false
        firstAudioMetricRecorded = false
        cascadeCommittedTranscript = ""
        // A pending retry loop is cancelled, and so is the forget window, so a room that restarts
        // translation keeps its pairing.
        reconnectJob?.cancel()
        phoneRoomForgetJob?.cancel()
        phoneRoomForgetJob = null
        autoStopGuard.start()
        startAutoStopWatchdog()
        // Chunks left from an earlier session are dropped before capture starts; new chunks then
        // queue until the pipeline opens the sink.
        resetAudioRouting()
        // The foreground service starts before capture; if either throws, the failure branch
        // undoes the service, the watchdog and the active flag.
        runCatching {
            TranslationForegroundService.start(getApplication())
            audioCapture.start(viewModelScope, MainViewModelRouteAudioChunk(this))
        }.onSuccess {
            // Capture runs from here on, so the pipeline connects while audio is already queueing.
            connectPipeline()
        }.onFailure {
            TranslationForegroundService.stop(getApplication())
            stopAutoStopWatchdog()
            active = false
            _state.update {
                it.copy(
                    sessionPhase = SessionPhase.ERROR,
                    error = getApplication<Application>().getString(R.string.error_microphone),
                )
            }
        }
    }

    fun stop() {
        // Metrics are recorded first, because they read sessionStartedAtMs and activePipeline,
        // which are reset below.
        recordClientMetric("session_stop")
        recordGeminiUsageIfNeeded()
        // Captured before active is cleared, since the room must be told about the stop only when
        // a room session was running.
        val wasActivePhoneRoom = _state.value.conversationMode == ConversationMode.TWO_PHONES && active
        // Cleared before the clients close, so their error and disconnect callbacks see an
        // inactive session and do not start a retry.
        active = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopAutoStopWatchdog()
        transcriptClearJob?.cancel()
        transcriptClearJob = null
        resetAudioRouting()
        audioCapture.stop()
        TranslationForegroundService.stop(getApplication())
        geminiClient?.close()
        reverseGeminiClient?.close()
        deepgramClient?.close()
        sessionClient?.close()
        geminiClient = null
        reverseGeminiClient = null
        deepgramClient = null
        sessionClient = null
        audioPlayer.finish()
        audioPlaying = false
        translationsInFlight = 0
        useSttProxy = false
        activePipeline = ""
        sessionStartedAtMs = 0L
        firstInputMetricRecorded = false
        firstAudioMetricRecorded = false
        duoPrimaryReady = false
        duoReverseReady = false
        duoAudioActivated = false
        liveUsageDirections = emptySet()
        cascadeCommittedTranscript = ""
        _state.update {
            it.copy(
                sessionPhase = SessionPhase.IDLE,
                currentTranscript = "",
                currentTranslation = "",
                latencyMs = 0,
                error = "",
                sourceTranscript = "",
                targetTranscript = "",
            )
        }
        // The room is told to stop and the forget window starts; the room connection itself stays
        // open.
        if (wasActivePhoneRoom) {
            phoneRoomClient?.stopTranslation()
            schedulePhoneRoomForgetWindow()
        }
    }

    private fun connectPipeline() {
        // CONNECTING is shown at once; the blocking route and token requests run on IO.
        _state.update { it.copy(sessionPhase = SessionPhase.CONNECTING, error = "") }
        viewModelScope.launch(Dispatchers.IO) {
            val current = _state.value
            // The state is read once, so the pipeline uses the mode, direction and transcript
            // setting in force at connect time.
            if (current.conversationMode == ConversationMode.TWO_PHONES) {
                connectPhoneRoomGeminiPipeline(current)
                return@launch
            }
            // A failed route lookup gives null. DUO also waits for this lookup although it ignores
            // the result.
            val route = runCatching { apiClient.getDirectionRoute(current.direction.id) }.getOrNull()
            if (current.conversationMode == ConversationMode.DUO) {
                connectGeminiDuoPipeline(current)
                return@launch
            }
            // Without a route the direction decides: usesGeminiLive picks the live pipeline,
            // anything else the cascade.
            val pipeline = route?.pipeline ?: if (current.direction.usesGeminiLive) "gemini-live" else "cascade"
            activeSttModelId = route?.sttModelId.orEmpty().ifBlank { "nova-3" }
            if (pipeline == "gemini-live") {
                connectGeminiPipeline(current)
            } else {
                connectLegacyPipeline(current)
            }
        }
    }

    /**
     * Also reached from the retry loop through connectPipeline. Any exception from the token
     * request or the connect leads to scheduleReconnect.
     */
    private fun connectGeminiPipeline(current: UiState) {
        activePipeline = "gemini-live"
        liveUsageDirections = setOf(current.direction)
        recordClientMetric("session_start")
        try {
            val token = apiClient.getLiveToken(
                current.direction.id,
                current.direction.targetLanguage,
                current.transcriptEnabled,
                accessToken,
            )
            // The client is stored before connect(), so callbacks fired during the connect find it
            // in geminiClient.
            createGeminiClient(current, token).also {
                geminiClient = it
                it.connect()
            }
        } catch (e: Exception) {
            scheduleReconnect()
        }
    }

    /**
     * The session client connects before recognition starts, so the first final segment has
     * somewhere to go.
     */
    private fun connectLegacyPipeline(current: UiState) {
        activePipeline = "cascade"
        liveUsageDirections = emptySet()
        recordClientMetric("session_start")
        try {
            sessionClient = createSessionClient(current).also { it.connect() }
            // In proxy mode no recognition token is fetched and an empty one is passed; the client
            // is created with proxy=true.
            val deepgramToken = if (useSttProxy) "" else apiClient.getDeepgramToken(accessToken).first
            deepgramClient = createDeepgramClient(current.direction).also { it.connect(deepgramToken) }
        } catch (e: Exception) {
            // Any failure turns on proxy mode, so the next attempt skips the direct token.
            useSttProxy = true
            scheduleReconnect()
        }
    }

    private fun createGeminiClient(current: UiState, token: ApiClient.LiveToken): GeminiLiveClient {
        return GeminiLiveClient(
            apiClient = apiClient,
            token = token,
            targetLanguage = current.direction.targetLanguage,
            transcriptEnabled = current.transcriptEnabled,
            listener = object : GeminiLiveClient.Listener {
                override fun onReady() {
                    // Ready callbacks come from network threads; this hops to viewModelScope and
                    // rechecks active, because the session may have ended in between.
                    viewModelScope.launch {
                        if (!active) return@launch
                        MainViewModelCreateGeminiOnReady(this@MainViewModel)(this)
                    }
                }
                override fun onInputTranscript(text: String) {
                    // Ignored when transcripts are off; otherwise it feeds the auto-stop guard and
                    // cancels a pending transcript clear before merging the text.
                    if (!_state.value.transcriptEnabled) return
                    noteMeaningfulText(text)
                    transcriptClearJob?.cancel()
                    _state.update {
                        it.copy(
                            sessionPhase = if (audioPlaying) SessionPhase.SPEAKING else SessionPhase.LISTENING,
                            currentTranscript = appendLiveText(it.currentTranscript, text),
                        )
                    }
                }
                override fun onAudioChunk(bytes: ByteArray) {
                    // Translated audio plays on this phone; the first chunk records the
                    // first-audio metric with its duration.
                    audioPlaying = true
                    noteMeaningfulContent()
                    recordFirstAudioMetric("live_first_audio", bytes)
                    audioPlayer.write(bytes)
                }
                override fun onLongPause() { scheduleTranscriptClear() }
                // Errors and closes after the session ended are ignored; otherwise mic delivery
                // pauses, with chunks queued, and the single retry loop is requested.
                override fun onError(code: String) {
                    if (!active) return
                    recordClientMetric("live_error")
                    pauseAudioSink()
                    scheduleReconnect()
                }
                override fun onDisconnected() {
                    if (!active) return
                    recordClientMetric("live_closed")
                    pauseAudioSink()
                    scheduleReconnect()
                }
            },
        )
    }

    private fun connectGeminiDuoPipeline(current: UiState) {
        activePipeline = "gemini-live"
        val primaryDirection = current.direction
        // The reverse direction swaps source and target; the two clients share the mic and
        // translate opposite ways.
        val reverseDirection = Direction.fromLanguages(current.direction.target, current.direction.source)
        liveUsageDirections = setOf(primaryDirection, reverseDirection)
        duoPrimaryReady = false
        duoReverseReady = false
        duoAudioActivated = false
        recordClientMetric("session_start")
        try {
            // Both tokens are fetched before either client exists, so a failed second request
            // leaves nothing connected.
            val primaryToken = apiClient.getLiveToken(
                primaryDirection.id, primaryDirection.targetLanguage, current.transcriptEnabled, accessToken,
            )
            val reverseToken = apiClient.getLiveToken(
                reverseDirection.id, reverseDirection.targetLanguage, current.transcriptEnabled, accessToken,
            )
            // transcriptForSource marks which client plays on which ear in onAudioChunk.
            geminiClient = createDuoGeminiClient(primaryToken, primaryDirection.targetLanguage, transcriptForSource = true)
            reverseGeminiClient = createDuoGeminiClient(reverseToken, reverseDirection.targetLanguage, transcriptForSource = false)
            geminiClient?.connect()
            reverseGeminiClient?.connect()
        } catch (e: Exception) {
            scheduleReconnect()
        }
    }

    /**
     * Same flow as the single pipeline, but the listener below sends translated audio to the peer
     * instead of playing it.
     */
    private fun connectPhoneRoomGeminiPipeline(current: UiState) {
        activePipeline = "gemini-live"
        liveUsageDirections = setOf(current.direction)
        recordClientMetric("session_start")
        try {
            val token = apiClient.getLiveToken(
                current.direction.id,
                current.direction.targetLanguage,
                current.transcriptEnabled,
                accessToken,
            )
            createPhoneRoomGeminiClient(current, token).also {
                geminiClient = it
                it.connect()
            }
        } catch (e: Exception) {
            scheduleReconnect()
        }
    }

    private fun createPhoneRoomGeminiClient(current: UiState, token: ApiClient.LiveToken): GeminiLiveClient {
        return GeminiLiveClient(
            apiClient = apiClient,
            token = token,
            targetLanguage = current.direction.targetLanguage,
            transcriptEnabled = current.transcriptEnabled,
            listener = object : GeminiLiveClient.Listener {
                override fun onReady() {
                    viewModelScope.launch {
                        if (!active) return@launch
                        MainViewModelCreatePhoneRoomGeminiOnReady(this@MainViewModel)(this)
                    }
                }
                override fun onInputTranscript(text: String) {
                    if (!_state.value.transcriptEnabled) return
                    noteMeaningfulText(text)
                    transcriptClearJob?.cancel()
                    _state.update {
                        it.copy(
                            sessionPhase = if (audioPlaying) SessionPhase.SPEAKING else SessionPhase.LISTENING,
                            currentTranscript = appendLiveText(it.currentTranscript, text),
                        )
                    }
                }
                override fun onAudioChunk(bytes: ByteArray) {
                    noteMeaningfulContent()
                    recordFirstAudioMetric("live_first_audio", bytes)
                    // Output goes only to the peer through the room client; audioPlaying is not
                    // set, so the local phase stays LISTENING.
                    phoneRoomClient?.sendAudio(bytes)
                }
                override fun onLongPause() { scheduleTranscriptClear() }
                override fun onError(code: String) {
                    if (!active) return
                    recordClientMetric("live_error")
                    pauseAudioSink()
                    scheduleReconnect()
                }
                override fun onDisconnected() {
                    if (!active) return
                    recordClientMetric("live_closed")
                    pauseAudioSink()
                    scheduleReconnect()
                }
            },
        )
    }

    private fun createDuoGeminiClient(
        token: ApiClient.LiveToken,
        targetLanguage: String,
        transcriptForSource: Boolean,
    ): GeminiLiveClient {
        return GeminiLiveClient(
            apiClient = apiClient,
            token = token,
            targetLanguage = targetLanguage,
            transcriptEnabled = _state.value.transcriptEnabled,
            listener = object : GeminiLiveClient.Listener {
                // Unlike the other ready callbacks, this one does not check active before calling
                // the helper.
                override fun onReady() {
                    viewModelScope.launch {
                        MainViewModelCreateDuoGeminiOnReady(this@MainViewModel, transcriptForSource)()
                    }
                }
                override fun onInputTranscript(text: String) {
                    if (!_state.value.transcriptEnabled) return
                    noteMeaningfulText(text)
                    transcriptClearJob?.cancel()
                    // Transcripts from both clients go to one router, which picks the column by
                    // detected language rather than by which client sent them.
                    routeDuoTranscript(text)
                }
                override fun onAudioChunk(bytes: ByteArray) {
                    audioPlaying = true
                    noteMeaningfulContent()
                    recordFirstAudioMetric("live_first_audio", bytes)
                    // The primary client plays on the ear opposite sourceEar and the reverse
                    // client plays on sourceEar. Example: with sourceEar LEFT, primary audio goes
                    // RIGHT and reverse audio goes LEFT.
                    val channel = if (transcriptForSource) {
                        _state.value.sourceEar.opposite.toAudioChannel()
                    } else {
                        _state.value.sourceEar.toAudioChannel()
                    }
                    audioPlayer.write(bytes, channel)
                }
                override fun onLongPause() { scheduleTranscriptClear() }
                override fun onError(code: String) {
                    if (!active) return
                    recordClientMetric("live_error")
                    pauseAudioSink()
                    scheduleReconnect()
                }
                override fun onDisconnected() {
                    if (!active) return
                    recordClientMetric("live_closed")
                    pauseAudioSink()
                    scheduleReconnect()
                }
            },
        )
    }

    internal fun activateDuoAudioIfReady() {
        if (!duoPrimaryReady || !duoReverseReady || duoAudioActivated || !active) return
        duoAudioActivated = true
        val primaryChannel = _state.value.sourceEar.toAudioChannel()
        val reverseChannel = _state.value.sourceEar.opposite.toAudioChannel()
        // Playback opens on both channels as 16-bit little-endian PCM at 24 kHz and volume 1
        // before any mic audio is sent.
        audioPlayer.begin("pcm_s16le", 24_000, 1f, primaryChannel)
        audioPlayer.begin("pcm_s16le", 24_000, 1f, reverseChannel)
        geminiClient?.sendSilence()
        reverseGeminiClient?.sendSilence()
        // Each mic chunk goes to both clients; the paced drain sends the audio queued during
        // connect at close to real time.
        activateAudioSink({ chunk ->
            geminiClient?.sendAudio(chunk)
            reverseGeminiClient?.sendAudio(chunk)
        }, pacedDrain = true)
        // backendReady is set here because DUO has no session client to report it.
        _state.update { it.copy(sessionPhase = SessionPhase.LISTENING, backendReady = true, error = "") }
        recordClientMetric("live_ready")
    }

    private fun createDeepgramClient(direction: Direction): DeepgramClient {
        return DeepgramClient(
            apiClient = apiClient,
            direction = direction,
            onOpen = {
                viewModelScope.launch {
                    if (!active) return@launch
                    MainViewModelCreateDeepgramOnOpen(this@MainViewModel)(this)
                }
            },
            onInterim = { text ->
                transcriptClearJob?.cancel()
                _state.update { it.copy(currentTranscript = combineTranscript(cascadeCommittedTranscript, text)) }
            },
            onFinal = { segmentId, text ->
                noteMeaningfulText(text)
                transcriptClearJob?.cancel()
                cascadeCommittedTranscript = appendTranscript(cascadeCommittedTranscript, text)
                _state.update { it.copy(currentTranscript = cascadeCommittedTranscript) }
                sessionClient?.commit(segmentId, text)
                scheduleTranscriptClear()
            },
            onFailure = {
                if (!active) return@DeepgramClient
                pauseAudioSink()
                useSttProxy = true
                scheduleReconnect()
            },
            appAccessToken = accessToken,
            modelId = activeSttModelId,
            proxy = useSttProxy,
        )
    }

    private fun createSessionClient(current: UiState): SessionClient {
        return SessionClient(
            apiClient = apiClient,
            direction = current.direction,
            speed = current.voiceSpeed,
            volume = 1f,
            appAccessToken = accessToken,
            listener = object : SessionClient.Listener {
                override fun onReady() { _state.update { it.copy(backendReady = true) } }
                override fun onTranslationStarted() { translationsInFlight += 1 }
                override fun onTranslation(source: String, translation: String, latencyMs: Int) {
                    noteMeaningfulText(source.ifBlank { translation })
                    translationsInFlight = (translationsInFlight - 1).coerceAtLeast(0)
                    _state.update { it.copy(latencyMs = latencyMs) }
                }
                override fun onAudioStarted(format: String, sampleRate: Int, volume: Float) {
                    audioPlaying = true
                    noteMeaningfulContent()
                    recordFirstAudioMetric("cascade_first_audio")
                    // Each translated segment opens playback in the format and rate the server
                    // reports, and onAudioEnded closes it.
                    audioPlayer.begin(format, sampleRate, volume)
                }
                override fun onAudioChunk(bytes: ByteArray) { audioPlayer.write(bytes) }
                override fun onAudioEnded(totalMs: Int) {
                    audioPlayer.endSegment()
                    audioPlaying = false
                    _state.update { it.copy(sessionPhase = SessionPhase.LISTENING, latencyMs = totalMs) }
                }
                // A translation error is shown but does not reconnect; only onDisconnected
                // retries, and only during a session.
                override fun onError(code: String) {
                    _state.update {
                        it.copy(
                            sessionPhase = SessionPhase.ERROR,
                            error = getApplication<Application>().getString(R.string.error_translation),
                        )
                    }
                }
                override fun onDisconnected() { if (active) scheduleReconnect() }
            },
        )
    }

    // Callbacks arrive on several OkHttp threads: the guard and the job's start happen under one
    // lock, so overlapping error and disconnect callbacks start only one retry loop. Nothing
    // happens once the session is inactive.
    @Synchronized
    private fun scheduleReconnect() {
        if (!active || reconnectJob?.isActive == true) return
        // Delivery pauses but queued chunks are kept, so speech from the outage, up to the queue
        // cap, is sent after the reconnect.
        pauseAudioSink()
        geminiClient?.close()
        reverseGeminiClient?.close()
        deepgramClient?.close()
        sessionClient?.close()
        reverseGeminiClient = null
        duoPrimaryReady = false
        duoReverseReady = false
        duoAudioActivated = false
        _state.update { it.copy(sessionPhase = SessionPhase.RECONNECTING, backendReady = false) }
        reconnectJob = viewModelScope.launch(Dispatchers.IO) {
            // Probes health after 500, 1,000, 2,000 and 5,000 ms, about 8.5 s of waiting plus
            // request time; the first healthy probe reconnects through connectPipeline.
            for (delayMs in listOf(500L, 1000L, 2000L, 5000L)) {
                if (!active) return@launch
                delay(delayMs)
                if (apiClient.healthReady()) {
                    connectPipeline()
                    return@launch
                }
            }
            // After four failed probes the session ends with a network error. The teardown here
            // does not go through stop(), so the ERROR phase and message stay visible.
            _state.update {
                it.copy(
                    sessionPhase = SessionPhase.ERROR,
                    error = getApplication<Application>().getString(R.string.error_network),
                )
            }
            active = false
            stopAutoStopWatchdog()
            resetAudioRouting()
            audioCapture.stop()
            TranslationForegroundService.stop(getApplication())
        }
    }

    private fun connectPhoneRoom(roomId: String) {
        // Any earlier room client is closed before a new one replaces it.
        phoneRoomClient?.close()
        // Codes are trimmed and uppercased so server and typed codes compare equal.
        val code = roomId.trim().uppercase()
        _state.update {
            it.copy(
                phoneRoomCode = code,
                phoneRoomJoinCode = code,
                phoneRoomPhase = PhoneRoomPhase.CONNECTING,
                error = "",
            )
        }
        phoneRoomClient = PhoneRoomClient(
            apiClient = apiClient,
            roomId = code,
            clientId = phoneRoomClientId,
            direction = _state.value.direction,
            headsetConnected = _state.value.headsetConnected,
            appAccessToken = accessToken,
            listener = object : PhoneRoomClient.Listener {
                override fun onState(state: PhoneRoomClient.State) {
                    // Room state arrives on network threads and is applied on viewModelScope.
                    viewModelScope.launch { MainViewModelConnectPhoneRoomOnState(this@MainViewModel, state)() }
                }
                override fun onAudioChunk(bytes: ByteArray) {
                    audioPlaying = true
                    // Peer audio counts for the auto-stop guard both as audio and as meaningful
                    // content.
                    noteRemoteAudioActivity(bytes)
                    // The peer's translation always plays as 24 kHz mono 16-bit PCM, and begin is
                    // called before every chunk.
                    audioPlayer.begin("pcm_s16le", 24_000, 1f)
                    audioPlayer.write(bytes)
                }
                // A room error marks the room disconnected but does not stop a running local
                // session.
                override fun onError(code: String) {
                    _state.update {
                        it.copy(
                            phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                            error = getApplication<Application>().getString(R.string.error_network),
                        )
                    }
                }
                override fun onDisconnected() {
                    // Flags are reset only while still in TWO_PHONES; the room code is kept, so
                    // handleAppForegrounded can rejoin.
                    if (_state.value.conversationMode == ConversationMode.TWO_PHONES) {
                        _state.update {
                            it.copy(
                                phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                                phoneRoomPeerOnline = false,
                                phoneRoomCanRequest = false,
                                phoneRoomRequestByMe = false,
                                phoneRoomRequestByPeer = false,
                                phoneRoomCanStart = false,
                                phoneRoomReadyByMe = false,
                                phoneRoomReadyByPeer = false,
                                phoneRoomAccepted = false,
                                phoneRoomTranslating = false,
                            )
                        }
                    }
                }
            },
        )
        // Connecting again cancels the forget window, so an open connection is not dropped by an
        // older timer.
        phoneRoomForgetJob?.cancel()
        phoneRoomForgetJob = null
        phoneRoomClient?.connect()
    }

    internal fun applyPhoneRoomState(roomState: PhoneRoomClient.State) {
        // The room's direction wins over the local one and is saved without being sent back.
        if (_state.value.direction != roomState.direction) saveDirection(roomState.direction, notifyPhoneRoom = false)
        // The first matching rule wins. Example: peer online, ready by peer, not ready by me and
        // not translating gives REQUEST_RECEIVED even when canStart is true.
        val phase = when {
            roomState.translating -> PhoneRoomPhase.TRANSLATING
            roomState.readyByMe -> PhoneRoomPhase.REQUEST_SENT
            roomState.readyByPeer -> PhoneRoomPhase.REQUEST_RECEIVED
            !roomState.peerOnline -> PhoneRoomPhase.WAITING_PEER
            roomState.canStart -> PhoneRoomPhase.READY
            else -> PhoneRoomPhase.WAITING_PEER
        }
        _state.update {
            it.copy(
                phoneRoomCode = roomState.roomId,
                phoneRoomJoinCode = roomState.roomId,
                phoneRoomPhase = phase,
                phoneRoomPeerOnline = roomState.peerOnline,
                phoneRoomPeerHeadsetConnected = roomState.peerHeadsetConnected,
                phoneRoomCanRequest = roomState.canRequest,
                phoneRoomRequestByMe = roomState.requestByMe,
                phoneRoomRequestByPeer = roomState.requestByPeer,
                phoneRoomCanStart = roomState.canStart,
                phoneRoomReadyByMe = roomState.readyByMe,
                phoneRoomReadyByPeer = roomState.readyByPeer,
                phoneRoomAccepted = roomState.accepted,
                phoneRoomTranslating = roomState.translating,
                error = "",
            )
        }
        // The local session follows the room: translating starts it, subject to start()'s sign-in
        // and headset checks, and leaving translating ends only the local side.
        if (roomState.translating && !active) {
            start()
        } else if (!roomState.translating && active && _state.value.conversationMode == ConversationMode.TWO_PHONES) {
            stopPhoneRoomLocalOnly()
        }
    }

    /** Ends only the local session; the room connection stays open. */
    private fun stopPhoneRoomLocalOnly() {
        // Room sessions use only geminiClient, so only that client is closed; the room is not
        // told, because the stop came from the room's own state.
        recordClientMetric("session_stop")
        recordGeminiUsageIfNeeded()
        active = false
        reconnectJob?.cancel()
        reconnectJob = null
        stopAutoStopWatchdog()
        transcriptClearJob?.cancel()
        transcriptClearJob = null
        resetAudioRouting()
        audioCapture.stop()
        TranslationForegroundService.stop(getApplication())
        geminiClient?.close()
        geminiClient = null
        audioPlayer.finish()
        audioPlaying = false
        activePipeline = ""
        sessionStartedAtMs = 0L
        firstInputMetricRecorded = false
        firstAudioMetricRecorded = false
        liveUsageDirections = emptySet()
        // The forget window starts here, and the transcript columns are left as they are.
        schedulePhoneRoomForgetWindow()
        _state.update {
            it.copy(
                sessionPhase = SessionPhase.IDLE,
                currentTranscript = "",
                latencyMs = 0,
                error = "",
            )
        }
    }

    private fun disconnectPhoneRoom(keepPairing: Boolean = false) {
        phoneRoomClient?.close()
        phoneRoomClient = null
        // keepPairing keeps the code and invite fields, shows WAITING_PEER and starts the forget
        // window; without it everything is wiped and the window cancelled.
        if (keepPairing) {
            schedulePhoneRoomForgetWindow()
            _state.update {
                it.copy(
                    phoneRoomPhase = PhoneRoomPhase.WAITING_PEER,
                    phoneRoomPeerOnline = false,
                    phoneRoomPeerHeadsetConnected = false,
                    phoneRoomCanRequest = false,
                    phoneRoomRequestByMe = false,
                    phoneRoomRequestByPeer = false,
                    phoneRoomCanStart = false,
                    phoneRoomReadyByMe = false,
                    phoneRoomReadyByPeer = false,
                    phoneRoomAccepted = false,
                    phoneRoomTranslating = false,
                )
            }
            return
        }
        phoneRoomForgetJob?.cancel()
        phoneRoomForgetJob = null
        _state.update {
            it.copy(
                phoneRoomCode = "",
                phoneRoomJoinCode = "",
                phoneRoomPhase = PhoneRoomPhase.DISCONNECTED,
                phoneRoomPeerOnline = false,
                phoneRoomPeerHeadsetConnected = false,
                phoneRoomCanRequest = false,
                phoneRoomRequestByMe = false,
                phoneRoomRequestByPeer = false,
                phoneRoomCanStart = false,
                phoneRoomReadyByMe = false,
                phoneRoomReadyByPeer = false,
                phoneRoomAccepted = false,
                phoneRoomTranslating = false,
                phoneInviteToken = "",
                phoneInviteUrl = "",
                phoneInviteExpiresAt = 0.0,
            )
        }
    }

    internal fun routeAudioChunk(chunk: ByteArray) {
        // The guard sees every chunk, even ones that only get queued.
        autoStopGuard.onAudioChunk(chunk)
        synchronized(audioBufferLock) {
            val sink = audioSink
            // With no sink the chunk is queued. Example: with 600 chunks queued, the 601st drops
            // the oldest, so only the newest 600 remain.
            if (sink == null) {
                if (pendingAudioChunks.size >= MAX_PENDING_AUDIO_CHUNKS) pendingAudioChunks.removeFirst()
                pendingAudioChunks.addLast(chunk)
                return
            }
            sendAudioToSink(sink, chunk)
        }
    }

    /** Routes mic audio to [sink], flushing buffered chunks first; with [pacedDrain] the backlog is sent at a paced rate. */
    internal fun activateAudioSink(sink: (ByteArray) -> Unit, pacedDrain: Boolean = false) {
        audioDrainJob?.cancel()
        audioDrainJob = null
        // Without pacing, the sink is set and the backlog flushed under one lock, so no new chunk
        // can get ahead of the queued ones.
        if (!pacedDrain) {
            synchronized(audioBufferLock) {
                audioSink = sink
                while (pendingAudioChunks.isNotEmpty()) {
                    sendAudioToSink(sink, pendingAudioChunks.removeFirst())
                }
            }
            return
        }
        // The sink stays null while the paced drain runs, so new chunks keep queueing behind the
        // backlog; once the queue is empty, the sink is set under the lock and the remainder is
        // flushed in order.
        audioDrainJob = viewModelScope.launch(Dispatchers.IO) {
            while (active) {
                val chunk = synchronized(audioBufferLock) {
                    if (pendingAudioChunks.isEmpty()) null else pendingAudioChunks.removeFirst()
                }
                // An empty queue ends the paced phase at once.
                if (chunk == null) break
                sendAudioToSink(sink, chunk)
                delay(pacedAudioDelayMs(chunk))
            }
            synchronized(audioBufferLock) {
                audioSink = sink
                while (pendingAudioChunks.isNotEmpty()) {
                    sendAudioToSink(sink, pendingAudioChunks.removeFirst())
                }
            }
        }
    }

    /**
     * Assumes 16 kHz mono input. Example: 3,200 bytes ÷ 32 = 100 ms, times 0.8 is 80 ms; a
     * 640-byte chunk gives 16 ms, raised to the 18 ms floor.
     */
    private fun pacedAudioDelayMs(chunk: ByteArray): Long {
        val durationMs = chunk.size.toFloat() / PCM_16K_MONO_BYTES_PER_MS
        // Drain slightly faster than real time (80% of the chunk's duration).
        return (durationMs * 0.8f).toLong().coerceIn(18L, 95L)
    }

    private fun sendAudioToSink(sink: (ByteArray) -> Unit, chunk: ByteArray) {
        // Every sent chunk passes through the first-input metric, whether it came from the queue
        // or live.
        recordFirstInputMetric(chunk)
        sink(chunk)
    }

    private fun startAutoStopWatchdog() {
        autoStopJob?.cancel()
        // The first check comes 500 ms after start and repeats every 500 ms while the session
        // runs. stop() cancels this same job, so the return after it ends the loop.
        autoStopJob = viewModelScope.launch {
            if (!active) return@launch
            delay(AUTO_STOP_CHECK_INTERVAL_MS)
            while (active) {
                if (autoStopGuard.shouldStop()) {
                    stop()
                    return@launch
                }
                delay(AUTO_STOP_CHECK_INTERVAL_MS)
            }
        }
    }

    private fun stopAutoStopWatchdog() {
        autoStopJob?.cancel()
        autoStopJob = null
        // The guard is stopped together with the job, so a new start() begins from a fresh guard.
        autoStopGuard.stop()
    }

    private fun noteMeaningfulText(text: String) {
        autoStopGuard.onMeaningfulText(text)
    }

    private fun noteMeaningfulContent() {
        autoStopGuard.onMeaningfulContent()
    }

    private fun noteRemoteAudioActivity(bytes: ByteArray) {
        autoStopGuard.onAudioChunk(bytes)
        autoStopGuard.onMeaningfulContent()
    }

    private fun schedulePhoneRoomForgetWindow() {
        // Only in TWO_PHONES mode. Each call restarts the ten-minute timer; if no session runs
        // when it fires, the room and its code are dropped.
        if (_state.value.conversationMode != ConversationMode.TWO_PHONES) return
        phoneRoomForgetJob?.cancel()
        phoneRoomForgetJob = viewModelScope.launch {
            delay(PHONE_ROOM_FORGET_WINDOW_MS)
            if (!active && _state.value.conversationMode == ConversationMode.TWO_PHONES) {
                disconnectPhoneRoom(keepPairing = false)
            }
        }
    }

    /** Stops delivering mic audio to the pipeline; buffered chunks are kept. */
    private fun pauseAudioSink() {
        // The drain job is cancelled before the sink is cleared, so a paced drain in progress does
        // not reinstall the sink afterwards.
        audioDrainJob?.cancel()
        audioDrainJob = null
        synchronized(audioBufferLock) {
            audioSink = null
        }
    }

    /**
     * Unlike pauseAudioSink it also discards queued chunks. Used at start, at stop and when
     * retries run out.
     */
    internal fun resetAudioRouting() {
        audioDrainJob?.cancel()
        audioDrainJob = null
        synchronized(audioBufferLock) {
            audioSink = null
            pendingAudioChunks.clear()
        }
    }

    private fun routeDuoTranscript(text: String) {
        val current = _state.value
        val expected = setOf(current.direction.source, current.direction.target)
        // Text whose language cannot be detected among the pair is dropped. Example: for RU→VI,
        // text detected as VI goes to targetTranscript.
        val language = TranscriptLanguageRouter.detect(text, expected) ?: return
        when (language) {
            current.direction.source -> _state.update {
                it.copy(
                    sessionPhase = if (audioPlaying) SessionPhase.SPEAKING else SessionPhase.LISTENING,
                    sourceTranscript = appendLiveText(it.sourceTranscript, text),
                )
            }
            current.direction.target -> _state.update {
                it.copy(
                    sessionPhase = if (audioPlaying) SessionPhase.SPEAKING else SessionPhase.LISTENING,
                    targetTranscript = appendLiveText(it.targetTranscript, text),
                )
            }
            else -> Unit
        }
    }

    /**
     * Copes with both partial and cumulative updates. Examples: current "hello" with update "hello
     * world" gives "hello world"; an update equal to the current text's ending leaves it
     * unchanged; anything else is appended after a space.
     */
    private fun appendLiveText(current: String, update: String): String {
        val value = update.trim()
        if (value.isEmpty()) return current
        val assembled = when {
            current.isBlank() -> value
            current.endsWith(value) -> current
            value.startsWith(current) -> value
            else -> "$current $value"
        }
        // Only the last 2,000 characters are kept, and trimStart removes a space exposed by the
        // cut.
        return assembled.takeLast(2_000).trimStart()
    }

    private fun appendTranscript(current: String, update: String): String {
        val value = update.trim()
        if (value.isEmpty()) return current
        // A final segment already at the end of the committed text is not added twice.
        if (current.endsWith(value)) return current
        return combineTranscript(current, value)
    }

    private fun combineTranscript(committed: String, preview: String): String {
        // Blank parts are dropped, so no double or leading spaces appear; the result keeps the
        // last 2,000 characters.
        return listOf(committed.trim(), preview.trim())
            .filter { it.isNotEmpty() }
            .joinToString(" ")
            .takeLast(2_000)
            .trimStart()
    }

    /**
     * Transcript callbacks cancel this timer, so text is cleared only after 4 s without a new one;
     * the committed cascade text is reset with it.
     */
    private fun scheduleTranscriptClear() {
        transcriptClearJob?.cancel()
        transcriptClearJob = viewModelScope.launch {
            delay(4_000)
            cascadeCommittedTranscript = ""
            _state.update { it.copy(currentTranscript = "", sourceTranscript = "", targetTranscript = "") }
        }
    }

    /**
     * Any side other than LEFT maps to the right channel.
     */
    private fun EarSide.toAudioChannel(): AudioChannel = if (this == EarSide.LEFT) AudioChannel.LEFT else AudioChannel.RIGHT

    private fun recordGeminiUsageIfNeeded() {
        // Recorded at most once per session, only for the live pipeline, only after start() set a
        // start time and only when signed in.
        if (geminiUsageRecorded || activePipeline != "gemini-live" || sessionStartedAtMs <= 0L) return
        if (accessToken.isBlank()) return
        geminiUsageRecorded = true
        // An empty set falls back to the current direction.
        val directions = liveUsageDirections.ifEmpty { setOf(_state.value.direction) }
        val token = accessToken
        // Example: a session of 90,500 ms is billed as 90.5 seconds.
        val sessionSeconds = (System.currentTimeMillis() - sessionStartedAtMs).coerceAtLeast(0L) / 1000.0
        // Not viewModelScope: stop() also runs from onCleared, after that scope was cancelled.
        CoroutineScope(Dispatchers.IO).launch { MainViewModelRecordGeminiUsage(this@MainViewModel, directions, token, sessionSeconds)() }
    }

    private fun recordFirstAudioMetric(event: String, chunk: ByteArray? = null) {
        if (firstAudioMetricRecorded) return
        firstAudioMetricRecorded = true
        // Assumes 24 kHz output: 4,800 bytes ÷ 48 = 100 ms. The cascade call passes no chunk, so
        // audioMs is null.
        recordClientMetric(event, chunk?.let { it.size / PCM_24K_MONO_BYTES_PER_MS })
    }

    private fun recordFirstInputMetric(chunk: ByteArray) {
        // Recorded only for the live pipeline. Example: a 3,200-byte chunk is reported as 100 ms.
        if (firstInputMetricRecorded || activePipeline != "gemini-live") return
        firstInputMetricRecorded = true
        recordClientMetric("live_first_input", chunk.size / PCM_16K_MONO_BYTES_PER_MS)
    }

    internal fun recordClientMetric(event: String, audioMs: Int? = null) {
        // Values are read on the caller's thread before the launch, so a stop() that resets them
        // afterwards does not change what is sent.
        val startedAt = sessionStartedAtMs
        val token = accessToken
        if (startedAt <= 0L || token.isBlank()) return
        val elapsedMs = (System.currentTimeMillis() - startedAt).coerceAtLeast(0L)
        val direction = _state.value.direction.id
        val pipeline = activePipeline.ifBlank { "unknown" }
        val speed = _state.value.voiceSpeed
        // Not viewModelScope, for the same reason as the usage record.
        CoroutineScope(Dispatchers.IO).launch {
            // Metric failures are swallowed and never reach the session.
            runCatching {
                apiClient.recordClientMetric(
                    event = event,
                    direction = direction,
                    pipeline = pipeline,
                    speed = speed,
                    elapsedMs = elapsedMs,
                    audioMs = audioMs,
                    accessToken = token,
                )
            }
        }
    }

    private fun clearAccessToken() {
        accessToken = ""
        preferences.edit().remove("access_token").apply()
    }

    private fun applyCachedUpdateRequirement() {
        // The default 0 means no update is required until a server answer has been cached.
        val minRequired = preferences.getInt("android_min_required_version_code", 0)
        // Only turns the gate on; applyAndroidUpdate later recomputes it from the server's answer.
        if (BuildConfig.VERSION_CODE < minRequired) {
            _state.update {
                it.copy(
                    updateRequired = true,
                    updateVersionName = preferences.getString("android_latest_version_name", "") ?: "",
                    updateDownloadUrl = preferences.getString("android_update_download_url", "https://downloads.example/download/app.apk").orEmpty(),
                )
            }
        }
    }

    /**
     * The cache is written before the state, so the next cold start applies the same requirement
     * offline. Recomputing the flag also lifts the gate when the minimum drops.
     */
    private fun applyAndroidUpdate(update: ApiClient.AndroidUpdate) {
        preferences.edit()
            .putInt("android_min_required_version_code", update.minRequiredVersionCode)
            .putString("android_latest_version_name", update.latestVersionName)
            .putString("android_update_download_url", update.downloadUrl)
            .apply()
        _state.update {
            it.copy(
                updateRequired = BuildConfig.VERSION_CODE < update.minRequiredVersionCode,
                updateVersionName = update.latestVersionName,
                updateDownloadUrl = update.downloadUrl,
            )
        }
    }

    private fun loadState(): UiState {
        val directionId = preferences.getString("direction", null)
        // Without a stored direction the device locale decides: "ru" gives VI_RU, "vi" gives
        // RU_VI, and any other language gives VI_EN.
        val direction = Direction.fromId(directionId) ?: run {
            val language = getApplication<Application>().resources.configuration.locales[0].language
            when (language) {
                "ru" -> Direction.VI_RU
                "vi" -> Direction.RU_VI
                else -> Direction.VI_EN
            }
        }
        // Voice speed always starts at 1; each enum is parsed in runCatching, so an unknown stored
        // name falls back to its default.
        return UiState(
            direction = direction,
            voiceSpeed = 1f,
            transcriptFontSize = preferences.getFloat("transcript_font_size", 24f),
            transcriptEnabled = preferences.getBoolean("transcript_enabled", true),
            conversationMode = runCatching { ConversationMode.valueOf(preferences.getString("conversation_mode", ConversationMode.SINGLE.name).orEmpty()) }.getOrDefault(ConversationMode.SINGLE),
            sourceEar = runCatching { EarSide.valueOf(preferences.getString("source_ear", EarSide.LEFT.name).orEmpty()) }.getOrDefault(EarSide.LEFT),
            themeMode = runCatching { AppThemeMode.valueOf(preferences.getString("theme_mode", AppThemeMode.SYSTEM.name).orEmpty()) }.getOrDefault(AppThemeMode.SYSTEM),
        )
    }

    override fun onCleared() {
        // stop() runs first, while the token and session fields still hold values for its metric
        // and usage records.
        stop()
        disconnectPhoneRoom()
        TranslationForegroundService.stop(getApplication())
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback)
        audioPlayer.release()
        // The HTTP executor is shut down last, after the stop and disconnect calls that use the
        // client.
        apiClient.http.dispatcher.executorService.shutdown()
        super.onCleared()
    }
}
