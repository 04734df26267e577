package ru.pelrivex.app

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

class QrScannerDisposable(
    private val executor: ExecutorService
) : DisposableEffectResult {
    // Stops the scanner's executor when the view leaves composition
    override fun dispose() {
        // shutdownNow interrupts running analysis and drops queued frames instead of waiting.
        executor.shutdownNow()
    }
}
