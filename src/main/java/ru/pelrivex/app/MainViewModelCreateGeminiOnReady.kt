package ru.pelrivex.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import ru.pelrivex.app.model.SessionPhase

// Обработчик onReady клиента Gemini Live: запускает воспроизведение и захват звука;
// при сбое микрофона сессия переводится в состояние ошибки.

internal class MainViewModelCreateGeminiOnReady(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(scope: CoroutineScope) {
        try {
            // Playback is opened first, as 16-bit little-endian PCM at 24000 Hz with volume 1.0,
            // before the microphone sink is attached.
            viewModel.audioPlayer.begin("pcm_s16le", 24000, 1.0f)
            viewModel.geminiClient?.sendSilence()
            viewModel.activateAudioSink({ chunk -> viewModel.geminiClient?.sendAudio(chunk) }, true)
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.LISTENING,
                isListening = true,
                error = "",
            )
            // This is recorded only after the state reaches LISTENING; an exception above skips
            // it.
            viewModel.recordClientMetric("live_ready")
        } catch (_: Throwable) {
            // Routing reset, capture stopped, playback opened above closed again, error message
            // shown and active cleared.
            viewModel.resetAudioRouting()
            viewModel.audioCapture.stop()
            viewModel.audioPlayer.finish()
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.ERROR,
                error = viewModel.getApplication<Application>().getString(R.string.error_microphone),
            )
            viewModel.active = false
        }
    }
}
