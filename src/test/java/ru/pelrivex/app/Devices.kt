package ru.pelrivex.app

import android.Manifest
import android.app.Application
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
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

/** The microphone: gives what a test queues (tones or quiet), in real time, then quiet. */
internal object Microphone : ShadowAudioRecord.AudioRecordSource {
    private val queued = ByteArrayOutputStream()

    /** A voice for the stand-ins: its pitch tells them the language (300 Hz Russian, 500 English, 700 Vietnamese). */
    @Synchronized
    fun say(hertz: Int, ms: Int) {
        for (index in 0 until 16 * ms) {
            val value = (8_000 * Math.sin(2 * Math.PI * hertz * index / 16_000)).toInt()
            queued.write(value and 0xFF)
            queued.write(value shr 8 and 0xFF)
        }
    }

    @Synchronized
    fun quiet(ms: Int) = queued.write(ByteArray(32 * ms))

    fun install() {
        synchronized(this) { queued.reset() }
        ShadowAudioRecord.setSource(this)
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    }

    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        Thread.sleep(sizeInBytes / 32L)
        synchronized(this) {
            val bytes = queued.toByteArray()
            val taken = minOf(sizeInBytes, bytes.size)
            bytes.copyInto(audioData, offsetInBytes, 0, taken)
            audioData.fill(0, offsetInBytes + taken, offsetInBytes + sizeInBytes)
            queued.reset()
            queued.write(bytes, taken, bytes.size - taken)
        }
        return sizeInBytes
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

    private fun sample(pcm: ByteArray, at: Int) = ((pcm[at].toInt() and 0xFF) or (pcm[at + 1].toInt() shl 8)).toShort().toInt()
}

internal object Headset {
    private val device: AudioDeviceInfo = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
    private val audioManager get() = shadowOf(ApplicationProvider.getApplicationContext<Application>().getSystemService(AudioManager::class.java))

    fun plugIn() = audioManager.addOutputDevice(device, true)

    fun unplug() = audioManager.removeOutputDevice(device, true)
}

internal fun ActivityScenario<MainActivity>.viewModel(): MainViewModel {
    lateinit var model: MainViewModel
    onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
    return model
}

/** Every session phase the view model goes through from now on. */
internal fun MainViewModel.phases(): List<SessionPhase> {
    val seen = CopyOnWriteArrayList<SessionPhase>()
    CoroutineScope(Dispatchers.Unconfined).launch { state.map { it.sessionPhase }.distinctUntilChanged().collect { seen += it } }
    return seen
}
