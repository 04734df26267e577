/*
 * Part of the live-service stand-ins (stubs/LiveServices.kt): a plain stand-in for speech
 * recognition, since no speech model can be had here. It finds utterances in 16 kHz 16-bit PCM
 * (20 ms frames louder than a threshold, ended by 300 ms of quiet) and measures them; the stand-ins
 * word what they heard from that measure, so every text follows the audio it came from.
 */
package ru.pelrivex.stubs

import java.io.ByteArrayOutputStream
import kotlin.math.abs
import kotlin.math.sqrt

internal class Speech(private val onSpeaking: (Int) -> Unit = {}, private val onUtterance: (Utterance) -> Unit) {
    /** An utterance: how long it was loud, its pitch, and its loud audio. */
    class Utterance(val durationMs: Int, val hertz: Int, val audio: ByteArray)

    private val pending = ByteArrayOutputStream()
    private val loud = ByteArrayOutputStream()
    private var loudFrames = 0
    private var quietFrames = 0
    private var crossings = 0

    @Synchronized
    fun feed(pcm: ByteArray) {
        pending.write(pcm)
        val bytes = pending.toByteArray()
        var offset = 0
        while (offset + FRAME_BYTES <= bytes.size) {
            frame(bytes.copyOfRange(offset, offset + FRAME_BYTES))
            offset += FRAME_BYTES
        }
        pending.reset()
        pending.write(bytes, offset, bytes.size - offset)
    }

    private fun frame(frame: ByteArray) {
        val samples = IntArray(frame.size / 2) { (frame[2 * it].toInt() and 0xFF) or (frame[2 * it + 1].toInt() shl 8) }
        val rms = sqrt(samples.sumOf { it.toDouble() * it } / samples.size)
        if (rms >= LOUD_RMS) {
            loudFrames++
            quietFrames = 0
            crossings += (1 until samples.size).count { (samples[it - 1] < 0) != (samples[it] < 0) }
            loud.write(frame)
            onSpeaking(loudFrames * FRAME_MS)
        } else if (loudFrames > 0 && ++quietFrames * FRAME_MS >= END_QUIET_MS) {
            flush()
        }
    }

    /** Ends the current utterance, if any, as if the quiet after it had come. */
    @Synchronized
    fun flush() {
        if (loudFrames == 0) return
        val seconds = loudFrames * FRAME_MS / 1000.0
        val utterance = Utterance(loudFrames * FRAME_MS, (crossings / 2 / seconds).toInt(), loud.toByteArray())
        loudFrames = 0
        quietFrames = 0
        crossings = 0
        loud.reset()
        onUtterance(utterance)
    }

    companion object {
        const val FRAME_MS = 20
        const val FRAME_BYTES = 16_000 * 2 * FRAME_MS / 1000
        const val END_QUIET_MS = 300
        const val LOUD_RMS = 500.0

        /** The stand-in's convention for who is speaking: a low voice Russian, a middle one English, a high one Vietnamese. */
        fun languageOf(hertz: Int) = mapOf("ru" to 300, "en" to 500, "vi" to 700).minBy { abs(it.value - hertz) }.key

        /** What the stand-ins heard, in the language it was heard in. */
        fun sentence(language: String, durationMs: Int) = when (language) {
            "ru" -> "Я слышу речь $durationMs мс."
            "vi" -> "Tôi nghe thấy $durationMs ms."
            else -> "I hear you speak for $durationMs ms."
        }

        /** A sine tone, 16-bit PCM at the given rate. */
        fun tone(hertz: Int, durationMs: Int, sampleRate: Int): ByteArray {
            val pcm = ByteArray(sampleRate / 1000 * durationMs * 2)
            for (index in 0 until pcm.size / 2) {
                val value = (8_000 * Math.sin(2 * Math.PI * hertz * index / sampleRate)).toInt()
                pcm[2 * index] = value.toByte()
                pcm[2 * index + 1] = (value shr 8).toByte()
            }
            return pcm
        }

        /** 16 kHz PCM as 24 kHz PCM, by linear interpolation. */
        fun resample24k(pcm: ByteArray): ByteArray {
            val input = ShortArray(pcm.size / 2) { ((pcm[2 * it].toInt() and 0xFF) or (pcm[2 * it + 1].toInt() shl 8)).toShort() }
            if (input.isEmpty()) return ByteArray(0)
            val output = ByteArray(input.size * 3 / 2 * 2)
            for (index in 0 until output.size / 2) {
                val position = index * 2.0 / 3
                val left = input[position.toInt().coerceAtMost(input.size - 1)]
                val right = input[(position.toInt() + 1).coerceAtMost(input.size - 1)]
                val value = (left + (right - left) * (position - position.toInt())).toInt()
                output[2 * index] = value.toByte()
                output[2 * index + 1] = (value shr 8).toByte()
            }
            return output
        }
    }
}
