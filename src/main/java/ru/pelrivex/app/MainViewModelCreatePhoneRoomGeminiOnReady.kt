package ru.pelrivex.app

import android.app.Application
import ru.pelrivex.app.model.SessionPhase

// Обработчик onReady клиента Gemini Live в режиме комнаты: запускает звук;
// при сбое микрофона переводит сессию в ошибку и останавливает перевод в комнате.

internal class MainViewModelCreatePhoneRoomGeminiOnReady(
    private val receiver: MainViewModel,
) {
    operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        try {
            // Audio setup matches the single-client Gemini handler: the same format and rate, and
            // silence sent first.
            receiver.audioPlayer.begin("pcm_s16le", 24000, 1.0f)
            receiver.geminiClient?.sendSilence()
            receiver.activateAudioSink({ chunk -> receiver.geminiClient?.sendAudio(chunk) }, true)
            receiver._state.value = receiver._state.value.copy(
                sessionPhase = SessionPhase.LISTENING,
                isListening = true,
                error = "",
            )
            receiver.recordClientMetric("live_ready")
        } catch (_: Throwable) {
            receiver.resetAudioRouting()
            receiver.audioCapture.stop()
            receiver.audioPlayer.finish()
            // Here active is cleared before the error state is published. The room translation is
            // also stopped, which the single-client handler does not do.
            receiver.active = false
            receiver._state.value = receiver._state.value.copy(
                sessionPhase = SessionPhase.ERROR,
                error = receiver.getApplication<Application>().getString(R.string.error_microphone),
            )
            receiver.phoneRoomClient?.stopTranslation()
        }
    }
}
