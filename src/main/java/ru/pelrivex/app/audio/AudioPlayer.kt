/*
 * Plays streamed speech audio in one of two modes, chosen by the format string given to begin. In
 * the first mode, raw 16-bit PCM is written straight to streaming AudioTrack outputs, one per
 * channel. In the second mode, MP3 bytes are collected per segment, queued, and played one after
 * another by MediaPlayer from temporary cache files. Callers call begin first, then write chunks,
 * then endSegment for MP3 or finish to stop everything. All public methods and the player
 * callbacks lock this instance, so they share format, pcmOutputs, the MP3 buffer and the queue
 * under one monitor.
 */
package ru.pelrivex.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

class AudioPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    private var mediaFile: File? = null
    private val audioManager = context.getSystemService(AudioManager::class.java)
    private data class PcmOutput(val track: AudioTrack, val sampleRate: Int, val channel: AudioChannel, val bytesPerFrame: Int, var bytesWritten: Long = 0)
    /**
     * LEFT, RIGHT and BOTH each get their own track, so tracks for different channels can coexist.
     */
    private val pcmOutputs = mutableMapOf<AudioChannel, PcmOutput>()
    /**
     * An empty value means no active stream; write then appends to mp3Buffer.
     */
    private var format = ""
    private var mp3Buffer = ByteArrayOutputStream()
    private val mp3Queue = ArrayDeque<ByteArray>()
    private var volume = 1f

    @Synchronized
    fun begin(nextFormat: String, sampleRate: Int, nextVolume: Float, channel: AudioChannel = AudioChannel.BOTH) {
        // The new volume reaches the current PCM track here, but for MP3 it only applies to
        // players created later.
        volume = nextVolume
        if (nextFormat == "pcm_s16le") {
            // Switching to PCM calls finish, which also stops the current MP3 (still playing after
            // endSegment cleared the format) and drops any queued segments.
            if (format == "mp3" || mediaPlayer != null || mp3Queue.isNotEmpty()) finish()
            format = nextFormat
            ensurePcmOutput(channel, sampleRate).track.setVolume(volume)
        } else {
            // A playing MP3 is left running, so new MP3 segments queue behind it.
            if (format == "pcm_s16le") finishPcm()
            format = nextFormat
            mp3Buffer = ByteArrayOutputStream()
        }
    }

    @Synchronized
    @Throws(IOException::class)
    fun write(chunk: ByteArray, channel: AudioChannel = AudioChannel.BOTH) {
        if (format == "pcm_s16le") {
            // A channel not opened by begin gets a 24 kHz track.
            val output = pcmOutputs[channel] ?: ensurePcmOutput(channel, 24_000)
            // A BOTH track is mono, so its bytes pass through unchanged; a single-side track is
            // stereo and needs each sample widened.
            val bytes = if (channel == AudioChannel.BOTH) chunk else monoToStereo(chunk, channel)
            val written = output.track.write(bytes, 0, bytes.size, AudioTrack.WRITE_BLOCKING)
            if (written > 0) output.bytesWritten += written
        }
        else mp3Buffer.write(chunk)
    }

    @Synchronized
    fun endSegment() {
        if (format != "mp3") return
        // An empty segment is dropped instead of queued.
        if (mp3Buffer.size() > 0) mp3Queue.addLast(mp3Buffer.toByteArray())
        mp3Buffer.reset()
        format = ""
        // Playback starts only when no player is active; otherwise the completion listener picks
        // the segment up.
        playNextMp3()
    }

    @Synchronized
    fun finish() {
        finishPcm()
        mediaPlayer?.let { runCatching { it.stop(); it.release() } }
        mediaPlayer = null
        // The released player's listeners never fire, so its temp file is deleted here.
        mediaFile?.delete()
        mediaFile = null
        mp3Queue.clear()
        format = ""
        mp3Buffer.reset()
    }

    private fun ensurePcmOutput(channel: AudioChannel, sampleRate: Int): PcmOutput {
        // An existing track is reused only when its sample rate matches; otherwise it is torn down
        // and rebuilt.
        pcmOutputs[channel]?.takeIf { it.sampleRate == sampleRate }?.let { return it }
        pcmOutputs[channel]?.track?.let {
            runCatching {
                it.stop()
                it.flush()
                it.release()
            }
        }
        val sideOnly = channel != AudioChannel.BOTH
        val config = if (sideOnly) AudioFormat.CHANNEL_OUT_STEREO
        else AudioFormat.CHANNEL_OUT_MONO
        val minimum = AudioTrack.getMinBufferSize(sampleRate, config,
            AudioFormat.ENCODING_PCM_16BIT)
        // At least half a second of 16-bit audio, or twice the minimum buffer.
        val seconds = if (sideOnly) 2 else 1
        val track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(config).build())
            .setBufferSizeInBytes(maxOf(minimum * 2, sampleRate * seconds))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
        preferredHeadset()?.let { track.setPreferredDevice(it) }
        track.setVolume(volume)
        track.play()
        val output = PcmOutput(track, sampleRate, channel,
            if (sideOnly) 4 else 2)
        pcmOutputs[channel] = output
        return output
    }

    private fun monoToStereo(chunk: ByteArray, channel: AudioChannel): ByteArray {
        // The new array starts zeroed, so the side not written stays silent. Each 2-byte sample
        // fills half of a 4-byte frame: offset 0 for LEFT, offset 2 for RIGHT.
        val output = ByteArray(chunk.size * 2)
        var source = 0
        var target = 0
        // A trailing odd byte is never copied.
        while (source + 1 < chunk.size) {
            if (channel == AudioChannel.LEFT) {
                output[target] = chunk[source]
                output[target + 1] = chunk[source + 1]
            } else {
                output[target + 2] = chunk[source]
                output[target + 3] = chunk[source + 1]
            }
            source += 2
            target += 4
        }
        return output
    }

    private fun finishPcm() {
        if (format == "pcm_s16le") {
            // Wait briefly for already buffered PCM to finish playing before stopping the tracks.
            val startedAt = System.currentTimeMillis()
            // The expected play time in milliseconds is frames times 1000 divided by the sample
            // rate. For example, 48,000 bytes on a mono 24 kHz track is 24,000 frames, or 1,000
            // ms, which gives a 2,000 ms deadline.
            val maxWait = pcmOutputs.values.maxOfOrNull {
                val frames = it.bytesWritten / it.bytesPerFrame
                (frames * 1000) / it.sampleRate
            } ?: 0L
            // The wait is capped at 15 seconds plus one second of slack.
            val deadline = startedAt + minOf(maxWait, 15_000L) + 1_000L
            // The loop polls every 20 ms while holding the lock, so other synchronized calls block
            // meanwhile. The head position is masked to read it as an unsigned 32-bit count.
            while (System.currentTimeMillis() < deadline &&
                pcmOutputs.values.any { it.bytesWritten > 0 && it.track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL <
                    it.bytesWritten / it.bytesPerFrame }) Thread.sleep(20)
        }
        pcmOutputs.values.forEach { output ->
            runCatching {
                output.track.stop()
                output.track.flush()
                output.track.release()
            }
        }
        pcmOutputs.clear()
    }

    private fun playNextMp3() {
        // Only one MediaPlayer exists at a time; each segment is chained from the previous
        // player's listener.
        if (mediaPlayer != null || mp3Queue.isEmpty()) return
        val file = File.createTempFile("pelrivex-", ".mp3", context.cacheDir)
        file.writeBytes(mp3Queue.removeFirst())
        mediaFile = file
        mediaPlayer = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            setDataSource(file.absolutePath)
            setVolume(volume, volume)
            setOnCompletionListener { player ->
                synchronized(this@AudioPlayer) {
                    // The identity check keeps a player created later, after finish, from being
                    // cleared by an older callback.
                    player.release(); file.delete(); if (mediaPlayer === player) mediaPlayer = null
                    playNextMp3()
                }
            }
            setOnErrorListener { player, _, _ ->
                synchronized(this@AudioPlayer) {
                    player.release(); file.delete(); if (mediaPlayer === player) mediaPlayer = null
                    playNextMp3()
                }; true
            }
            // prepare is synchronous and runs while the lock is held.
            prepare()
            start()
        }
    }

    @Synchronized
    fun release() {
        finish()
        mediaPlayer?.release()
        mediaPlayer = null
    }

    private fun preferredHeadset(): AudioDeviceInfo? {
        val types = buildSet {
            add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
            add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
            add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
            add(AudioDeviceInfo.TYPE_USB_HEADSET)
            // The BLE device types are only added on Android 12 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(AudioDeviceInfo.TYPE_BLE_HEADSET)
                add(AudioDeviceInfo.TYPE_BLE_SPEAKER)
            }
        }
        // Returns the first matching output in the order getDevices reports them. On failure or no
        // match it returns null, and the track keeps the default routing.
        return runCatching {
            audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in types }
        }.getOrNull()
    }
}
