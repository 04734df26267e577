/*
 * Records microphone audio as 16 kHz mono 16-bit PCM and passes it to a callback in chunks of
 * 3,200 bytes. The chunks are read on an IO coroutine. start and stop are synchronized and share
 * the recorder and the reading job. start stops any earlier capture first, so this object holds at
 * most one recorder.
 */
package ru.pelrivex.app.audio

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Records 16 kHz mono 16-bit PCM from the microphone and hands it on in 100 ms chunks.
 */
class AudioCapture(private val context: Context) {
    private var record: AudioRecord? = null
    private var job: Job? = null

    /** Starts recording on a coroutine in [scope]; throws when the microphone can't start. */
    @Synchronized
    fun start(scope: CoroutineScope, onChunk: (ByteArray) -> Unit) {
        stop()
        // The buffer is at least four chunks (12,800 bytes, about 400 ms). The platform minimum is
        // used when it is larger.
        val minimum = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(minimum, CHUNK_BYTES * 4),
        )
        // A failed constructor leaves the recorder uninitialised instead of throwing. It is
        // released before the throw so its native resources are freed.
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            throw IllegalStateException("microphone_unavailable")
        }
        recorder.startRecording()
        if (recorder.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
            recorder.release()
            throw IllegalStateException("microphone_busy")
        }
        record = recorder
        job = scope.launch(Dispatchers.IO) {
            val buffer = ByteArray(CHUNK_BYTES)
            while (isActive) {
                // A negative result is an error code and ends the loop. Zero bytes are skipped.
                // Each chunk is copied, so the callback may keep it while the buffer is reused.
                val read = recorder.read(buffer, 0, buffer.size)
                if (read < 0) break
                if (read > 0) onChunk(buffer.copyOf(read))
            }
        }
    }

    @Synchronized
    fun stop() {
        // The job is cancelled before the recorder is released. A throwing stop() is caught so
        // that release still runs.
        job?.cancel()
        job = null
        record?.let { runCatching { it.stop() }; it.release() }
        record = null
    }

    private companion object {
        const val SAMPLE_RATE = 16_000
        /** 100 ms of 16 kHz mono 16-bit audio. */
        const val CHUNK_BYTES = SAMPLE_RATE * 2 / 10
    }
}
