package ru.pelrivex.app

import ru.pelrivex.app.model.Direction

// Отправка учёта использования Gemini Live по каждому направлению;
// ошибки отдельных запросов игнорируются.

internal class MainViewModelRecordGeminiUsage(
    private val viewModel: MainViewModel,
    private val usageDirections: Set<Direction>,
    private val token: String,
    private val audioSeconds: Double,
) {
    operator fun invoke() {
        // Each direction is recorded separately with the same audioSeconds. runCatching keeps one
        // failed request from stopping the rest, and an empty set sends nothing.
        usageDirections.forEach { direction ->
            runCatching { viewModel.apiClient.recordLiveUsage(direction.id, audioSeconds, token) }
        }
    }
}
