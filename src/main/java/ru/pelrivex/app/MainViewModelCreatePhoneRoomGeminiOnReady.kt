/*
 * Starts room-mode audio once the Gemini Live client is ready: playback opens, silence is sent,
 * then microphone chunks go to Gemini and the session turns listening with the error cleared. On
 * any failure the audio side is torn down, the microphone error is shown and room translation is
 * stopped.
 */
package ru.pelrivex.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import ru.pelrivex.app.model.SessionPhase

// Обработчик onReady клиента Gemini Live в режиме комнаты: запускает звук;
// при сбое микрофона переводит сессию в ошибку и останавливает перевод в комнате.

internal class MainViewModelCreatePhoneRoomGeminiOnReady(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(scope: CoroutineScope) {
        try {
            viewModel.audioPlayer.begin("pcm_s16le", 24000, 1.0f)
            viewModel.geminiClient?.sendSilence()
            viewModel.activateAudioSink({ chunk -> viewModel.geminiClient?.sendAudio(chunk) }, true)
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.LISTENING,
                isListening = true,
                error = "",
            )
            viewModel.recordClientMetric("live_ready")
        } catch (_: Throwable) {
            viewModel.resetAudioRouting()
            viewModel.audioCapture.stop()
            // finish runs even when begin itself threw.
            viewModel.audioPlayer.finish()
            viewModel.active = false
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.ERROR,
                error = viewModel.getApplication<Application>().getString(R.string.error_microphone),
            )
            // The safe call skips this when no room client is set.
            viewModel.phoneRoomClient?.stopTranslation()
        }
    }
}
