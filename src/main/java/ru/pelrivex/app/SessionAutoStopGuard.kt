package ru.pelrivex.app

import android.os.SystemClock

/**
 * Tells a running session to stop once it has heard no speech and received no meaningful text or
 * translated content for IDLE_LIMIT_MS.
 */
class SessionAutoStopGuard {
    private var running = false
    private var lastActivityMs = 0L

    fun start() {
        running = true
        lastActivityMs = SystemClock.elapsedRealtime()
    }

    fun stop() {
        running = false
    }

    /** Counts a 16-bit little-endian PCM chunk as activity when its loudness reaches speech level. */
    fun onAudioChunk(bytes: ByteArray) {
        var sum = 0.0
        var samples = 0
        var index = 0
        while (index + 1 < bytes.size) {
            val sample = (bytes[index].toInt() and 0xFF) or (bytes[index + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
            samples++
            index += 2
        }
        if (samples > 0 && Math.sqrt(sum / samples) >= SPEECH_RMS) noteActivity()
    }

    fun onMeaningfulText(text: String) {
        if (text.any(Char::isLetterOrDigit)) noteActivity()
    }

    fun onMeaningfulContent() = noteActivity()

    fun shouldStop(): Boolean = running && SystemClock.elapsedRealtime() - lastActivityMs >= IDLE_LIMIT_MS

    private fun noteActivity() {
        lastActivityMs = SystemClock.elapsedRealtime()
    }

    private companion object {
        const val IDLE_LIMIT_MS = 60_000L
        /** Root mean square of the samples; quiet room noise stays well below it. */
        const val SPEECH_RMS = 500.0
    }
}
