package ru.pelrivex.app

import ru.pelrivex.app.network.PhoneRoomClient

// Обработчик onState клиента комнаты: применяет новое состояние комнаты к модели.

internal class MainViewModelConnectPhoneRoomOnState(
    private val viewModel: MainViewModel,
    private val state: PhoneRoomClient.State,
) {
    operator fun invoke() {
        // Each room state snapshot is applied whole; this handler keeps no state of its own.
        viewModel.applyPhoneRoomState(state)
    }
}
