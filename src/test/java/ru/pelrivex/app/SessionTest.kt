/*
 * Runs whole translation sessions under Robolectric: MainActivity is launched, the user signs in
 * against the backend in ru.pelrivex.stubs, speech is fed through Microphone.say, and the test
 * waits in real time for transcripts, speaker output or backend records. setUp resets that backend
 * and the devices before each test, so lists such as Backend.usage and LiveServices.sttStreams
 * start empty. route rewrites the settings file, which the backend reads on every request, so a
 * test can change a direction's pipeline or the speech token's lifetime. The later tests use
 * liveSession to reach LISTENING and then take away the headset, the foreground, the sound or the
 * server.
 */
package ru.pelrivex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.pelrivex.app.model.SessionPhase
import ru.pelrivex.stubs.Backend
import ru.pelrivex.stubs.LiveServices

/** Translation sessions through the microphone, the live stand-ins and the speaker. */
@RunWith(AndroidJUnit4::class)
class SessionTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() {
        // This must run first because it resets the backend, including its settings file, so a
        // route set by an earlier test does not carry over.
        forgetEarlierTests()
        installDevices()
    }

    /**
     * substring = true lets the text match inside a longer node text.
     */
    private fun shows(text: String) = compose.waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun signedIn(): ActivityScenario<MainActivity> = launchApp().also {
        // This is a seeded, approved account, and waiting for Start means the main screen is up.
        compose.signIn("anna", "anna-pass1")
        compose.waitForText(R.string.start_translation)
    }

    private fun route(direction: String, pipeline: String, sttTokenSeconds: Int = 600) {
        // The settings are rebuilt from stubs/settings.json each time, so only this route and the
        // token lifetime differ from the seeded file.
        val settings = JSONObject(File("stubs/settings.json").readText()).put("stt_token_seconds", sttTokenSeconds)
        settings.getJSONObject("routes").getJSONObject(direction).put("pipeline", pipeline)
        Backend.settingsFile = File.createTempFile("settings", ".json").apply { writeText(settings.toString()) }
    }

    private fun start() = compose.onNode(button(R.string.start_translation)).performClick()

    private fun stop() = compose.onNode(button(R.string.stop)).performClick()

    @Test
    fun singleSpeakerLiveSessionTranscribesPlaysAndRecordsUsage() {
        signedIn().use { scenario ->
            val phases = scenario.viewModel().phases()
            Microphone.say(hertz = 700, ms = 600)
            start()
            // The reply names the length of the spoken input, 600 ms.
            shows("Tôi nghe thấy 600 ms.")
            // At 48 per millisecond, the scale the cascade test uses for 24 kHz, this waits for
            // 600 ms of played speech.
            compose.waitFor { Speaker.played.sumOf { it.pcm.size } >= 600 * 48 }
            stop()
            compose.waitForText(R.string.start_translation)
            assertEquals(listOf(SessionPhase.IDLE, SessionPhase.CONNECTING, SessionPhase.LISTENING), phases.take(3))
            assertEquals(SessionPhase.IDLE, phases.last())
            // Usage and the stop metric arrive after the session ends, so the test waits for them
            // instead of asserting at once.
            compose.waitFor { Backend.usage.size == 1 && Backend.metrics.any { it.getString("event") == "session_stop" } }
            assertEquals("vi-en", Backend.usage.single().getString("direction"))
            val events = Backend.metrics.map { it.getString("event") }
            assertTrue(events.containsAll(listOf("session_start", "live_ready", "session_stop")))
        }
    }

    @Test
    fun cascadeChunksTheFinalResultTranslatesItAndPlaysItsSpeech() {
        // The route is set before launch, so the app's first config request already sees the
        // cascade pipeline.
        route("vi-en", "cascade")
        signedIn().use {
            Microphone.say(hertz = 700, ms = 600)
            start()
            shows("Tôi nghe thấy 600 ms.")
            // The cascade stand-in speaks 60 ms a character of the committed text, at 24 kHz.
            compose.waitFor { Speaker.played.sumOf { it.pcm.size } == "Tôi nghe thấy 600 ms.".length * 60 * 48 }
            // The Backend routes api.deepgram.com to speechToText with proxy = false, so this
            // shows the direct host was used.
            assertEquals(listOf("deepgram"), LiveServices.sttStreams)
        }
    }

    @Test
    fun refusedSpeechTokenReconnectsThroughTheProxy() {
        // A zero-second lifetime makes each speech token expire as soon as it is issued.
        route("vi-en", "cascade", sttTokenSeconds = 0)
        signedIn().use {
            start()
            // The app turns to the proxy host by itself, before any speech is fed.
            compose.waitFor { LiveServices.sttStreams.contains("proxy") }
            Microphone.say(hertz = 700, ms = 400)
            shows("Tôi nghe thấy 400 ms.")
            // Only the proxy stream is listed, so no direct stream was recorded.
            assertEquals(listOf("proxy"), LiveServices.sttStreams)
        }
    }

    @Test
    fun twoSpeakersHearEachTranslationOnTheirOwnEarAndSwappingEarsFlipsThem() {
        // commit writes the values before launch, so the view model reads DUO and vi-ru from the
        // start.
        preferences().edit().putString("conversation_mode", "DUO").putString("direction", "vi-ru").commit()
        signedIn().use { scenario ->
            // Vietnamese, then Russian: the Russian listener's ear (right, opposite the source ear)
            // gets the first translation, the Vietnamese speaker's (left) the second.
            Microphone.say(hertz = 700, ms = 400)
            Microphone.quiet(600)
            Microphone.say(hertz = 300, ms = 400)
            start()
            // sides() pairs the left and right totals, and the right ear hears the first
            // translation.
            compose.waitFor { Speaker.sides().second > 0 }
            // At that moment the left ear is still silent.
            assertEquals(0L, Speaker.sides().first)
            compose.waitFor { Speaker.sides().first > 0 }
            val state = scenario.viewModel().state.value
            assertEquals("Tôi nghe thấy 400 ms.", state.sourceTranscript)
            assertEquals("Я слышу речь 400 мс.", state.targetTranscript)
            // A conversation between two speakers asks for a live token in each direction.
            assertEquals(setOf("vi-ru", "ru-vi"), Backend.liveTokenDirections())
            stop()
            // The ears are swapped after stop, while the session is idle.
            compose.onNode(button(R.string.swap_ears)).performClick()
            // Clearing the output means sides() counts only the next session.
            Speaker.played.clear()
            Microphone.say(hertz = 700, ms = 400)
            start()
            compose.waitFor { Speaker.sides().first > 0 }
            // After the swap, the translation of Vietnamese comes out on the left and the right
            // stays silent.
            assertEquals(0L, Speaker.sides().second)
        }
    }

    private fun liveSession(): ActivityScenario<MainActivity> = signedIn().also {
        start()
        // The test waits on the view model state, so each caller starts from a running session.
        compose.waitFor { it.viewModel().state.value.sessionPhase == SessionPhase.LISTENING }
    }

    @Test
    fun unpluggingTheHeadsetStopsTheSessionWithItsError() {
        liveSession().use {
            Headset.unplug()
            compose.waitForText(R.string.connect_headphones)
            // Start stays disabled while no headset is connected.
            compose.onNode(button(R.string.start_translation)).assertIsNotEnabled()
        }
    }

    @Test
    fun theServiceNotificationIsUpOnlyWhileASessionRuns() {
        val application = ApplicationProvider.getApplicationContext<Application>()
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))
        liveSession().use {
            // Robolectric only records the startService intent, so the test builds and starts the
            // service itself.
            val request = shadowOf(application).nextStartedService
            assertEquals(TranslationForegroundService::class.java.name, request.component?.className)
            val service = Robolectric.buildService(TranslationForegroundService::class.java, request).create().startCommand(0, 1)
            val notification = notifications.allNotifications.single()
            assertEquals(text(R.string.translation_service_active), notification.extras.getString(Notification.EXTRA_TEXT))
            assertEquals("translation_service_channel", notification.channelId)
            stop()
            // Stopping the session sends a stopService for the same class.
            assertEquals(TranslationForegroundService::class.java.name, shadowOf(application).nextStoppedService.component?.className)
            // The notification goes away only once the service is destroyed, which the test also
            // drives.
            service.destroy()
            assertEquals(0, notifications.allNotifications.size)
        }
    }

    @Test
    fun goingToTheBackgroundStopsTheSession() {
        liveSession().use {
            // CREATED runs the activity's onStop, and that alone ends the session.
            it.moveToState(Lifecycle.State.CREATED)
            assertEquals(SessionPhase.IDLE, it.viewModel().state.value.sessionPhase)
        }
    }

    @Test
    fun silencePastTheLimitStopsTheSession() {
        liveSession().use {
            // Idling the main looper advances fake time, and 30 s of quiet is within the limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
            assertEquals(SessionPhase.LISTENING, it.viewModel().state.value.sessionPhase)
            // 61 s in total passes the limit, in line with the 60 s that RulesTest shows for the
            // guard.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
            assertEquals(SessionPhase.IDLE, it.viewModel().state.value.sessionPhase)
        }
    }

    @Test
    fun aLostLiveServiceReconnectsThenFailsWhileTheServerStaysDown() {
        liveSession().use {
            // The phases are collected from here, so the list starts at LISTENING.
            val phases = it.viewModel().phases()
            // With every connection dropped, the reconnect has nothing to reach: one RECONNECTING,
            // then ERROR.
            Backend.reachable = false
            LiveServices.dropLiveSessions()
            compose.waitForText(R.string.error_network)
            assertEquals(listOf(SessionPhase.LISTENING, SessionPhase.RECONNECTING, SessionPhase.ERROR), phases)
        }
    }
}
