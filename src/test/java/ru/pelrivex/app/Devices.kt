package ru.pelrivex.app

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import ru.pelrivex.app.model.SessionPhase
import ru.pelrivex.stubs.Speech

/**
 * The microphone: every AudioRecord that is recording hears what a test says (tones or quiet), in
 * real time, then quiet; what is said while none records waits for the next one.
 */
internal object Microphone : ShadowAudioRecord.AudioRecordSourceProvider {
    private val waiting = ByteArrayOutputStream()
    private val listening = mutableMapOf<AudioRecord, ByteArrayOutputStream>()

    /** A voice for the stand-ins: its pitch tells them the language (300 Hz Russian, 500 English, 700 Vietnamese). */
    fun say(hertz: Int, ms: Int) = hear(Speech.tone(hertz, ms, 16_000))

    /**
     * 32 bytes per ms: 16 samples × 2 bytes at 16 kHz. quiet(100) is 3,200 zero bytes.
     */
    fun quiet(ms: Int) = hear(ByteArray(32 * ms))

    @Synchronized
    private fun hear(pcm: ByteArray) {
        // Records that stopped are dropped. With none left, the audio waits for the next record to
        // read.
        listening.keys.removeAll { it.recordingState != AudioRecord.RECORDSTATE_RECORDING }
        if (listening.isEmpty()) waiting.write(pcm) else listening.values.forEach { it.write(pcm) }
    }

    fun install() {
        synchronized(this) {
            waiting.reset()
            listening.clear()
        }
        ShadowAudioRecord.setSourceProvider(this)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Robolectric asks at every read; a record's first read takes what was said while none recorded. */
    @Synchronized
    override fun get(audioRecord: AudioRecord): ShadowAudioRecord.AudioRecordSource {
        // Robolectric calls this at every read, so getOrPut keeps one buffer per record. Only its
        // creation drains what waited.
        val heard = listening.getOrPut(audioRecord) { ByteArrayOutputStream().apply { write(waiting.toByteArray()); waiting.reset() } }
        return object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Paced like real time: a 3,200-byte read takes 100 ms. It sleeps outside the
                // lock, so hear() is not held up.
                Thread.sleep(sizeInBytes / 32L)
                synchronized(this@Microphone) {
                    val bytes = heard.toByteArray()
                    val taken = minOf(sizeInBytes, bytes.size)
                    bytes.copyInto(audioData, offsetInBytes, 0, taken)
                    // Any bytes not yet said read as silence, so every read returns the full size.
                    audioData.fill(0, offsetInBytes + taken, offsetInBytes + sizeInBytes)
                    // The bytes not taken stay at the front for the next read.
                    heard.reset()
                    heard.write(bytes, taken, bytes.size - taken)
                }
                return sizeInBytes
            }
        }
    }
}

/** What the app's AudioTracks were given to play. */
internal object Speaker : ShadowAudioTrack.OnAudioDataWrittenListener {
    class Played(val stereo: Boolean, val pcm: ByteArray)

    val played = CopyOnWriteArrayList<Played>()

    fun install() {
        played.clear()
        ShadowAudioTrack.addAudioDataListener(this)
    }

    override fun onAudioDataWritten(audioTrack: AudioTrack, audioData: ByteArray, format: AudioFormat) {
        // Copied, because the track's array may be reused after the call.
        played += Played(format.channelCount == 2, audioData.copyOf())
    }

    /** How loud each side of the stereo audio played so far was: left and right sums of |sample|. */
    fun sides(): Pair<Long, Long> {
        var left = 0L
        var right = 0L
        played.filter { it.stereo }.forEach { write ->
            for (frame in 0 until write.pcm.size / 4) {
                left += Math.abs(sample(write.pcm, 4 * frame))
                right += Math.abs(sample(write.pcm, 4 * frame + 2))
            }
        }
        return left to right
    }

    /**
     * Little-endian: the low byte is masked to 0–255 and the high byte shifted. toShort
     * sign-extends, so 0xFF 0xFF gives −1.
     */
    private fun sample(pcm: ByteArray, at: Int) = ((pcm[at].toInt() and 0xFF) or (pcm[at + 1].toInt() shl 8)).toShort().toInt()
}

internal object Headset {
    private val device: AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    private val audioManager get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(AudioManager::class.java))

    /**
     * true also notifies registered device callbacks, so the app sees the headset come and go.
     */
    fun plugIn() = audioManager.addOutputDevice(device, true)

    fun unplug() = audioManager.removeOutputDevice(device, true)
}

/** The devices a translation session needs: the microphone (allowed), the speaker and a headset. */
internal fun installDevices() {
    Microphone.install()
    Speaker.install()
    Headset.plugIn()
}

internal fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    lateinit var model: MainViewModel
    // onActivity runs before it returns, so model is set by the next line.
    onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
    return model
}

/** Every session phase the view model goes through from now on. */
internal fun MainViewModel.phases(): List<SessionPhase> {
    val seen = CopyOnWriteArrayList<SessionPhase>()
    // Unconfined starts collecting right here, so the current phase is in the list before it is
    // returned. distinctUntilChanged records each change once.
    CoroutineScope(Dispatchers.Unconfined).launch { state.map { it.sessionPhase }.distinctUntilChanged().collect { seen += it } }
    return seen
}
