/*
 * Routes microphone chunks to the Deepgram client once it opens and marks the session listening.
 * Any Throwable, not only a microphone fault, resets routing, stops capture, shows the microphone
 * error with phase ERROR and clears active.
 */
package ru.pelrivex.app

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import ru.pelrivex.app.model.SessionPhase

// Запуск захвата звука после подключения Deepgram; при сбое микрофона сессия
// переводится в состояние ошибки.

internal class MainViewModelCreateDeepgramOnOpen(
    private val viewModel: MainViewModel,
) {
    operator fun invoke(scope: CoroutineScope) {
        try {
            // The sink reads deepgramClient on each chunk, so chunks are dropped by the safe call
            // once it becomes null.
            viewModel.activateAudioSink({ chunk -> viewModel.deepgramClient?.sendAudio(chunk) })
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.LISTENING,
                isListening = true,
            )
        } catch (_: Throwable) {
            viewModel.resetAudioRouting()
            viewModel.audioCapture.stop()
            viewModel._state.value = viewModel._state.value.copy(
                sessionPhase = SessionPhase.ERROR,
                error = viewModel.getApplication<Application>().getString(R.string.error_microphone),
            )
            viewModel.active = false
        }
    }
}
