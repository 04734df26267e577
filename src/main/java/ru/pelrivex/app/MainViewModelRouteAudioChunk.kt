package ru.pelrivex.app

// Ссылка на MainViewModel.routeAudioChunk как приёмник аудиофрагментов.

internal class MainViewModelRouteAudioChunk(private val viewModel: MainViewModel) : (ByteArray) -> Unit {
    override fun invoke(chunk: ByteArray) {
        // This lets routeAudioChunk be passed wherever a (ByteArray) -> Unit is expected.
        viewModel.routeAudioChunk(chunk)
    }
}
