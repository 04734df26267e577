package ru.pelrivex.app

// Обработчик onReady для одного из двух клиентов Gemini в режиме дуо:
// отмечает готовность направления и включает звук, когда готовы оба.

internal class MainViewModelCreateDuoGeminiOnReady(
    private val viewModel: MainViewModel,
    private val transcriptForSource: Boolean,
) {
    operator fun invoke() {
        // transcriptForSource picks which flag is set. Audio starts only once both primary and
        // reverse are ready, whichever one arrives last.
        if (transcriptForSource) viewModel.duoPrimaryReady = true else viewModel.duoReverseReady = true
        viewModel.activateDuoAudioIfReady()
    }
}
