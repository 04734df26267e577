/*
 * Plain stand-ins for the live speech services, which can't be had here, served by stubs/Backend.kt
 * under their own host names: Gemini Live (generativelanguage.googleapis.com), Deepgram
 * (api.deepgram.com), and the backend's speech-to-text proxy (api.example) and cascade session
 * (translator.example). Each checks the token the backend issued and answers from what it received:
 * texts from stubs/Speech.kt's measure of the audio, "translated" audio from the audio or text.
 */
package ru.pelrivex.stubs

import java.io.IOException
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

object LiveServices {
    private val liveSockets = CopyOnWriteArrayList<WebSocket>()

    /** Which speech-to-text endpoint each accepted stream came to: "deepgram" or "proxy". */
    val sttStreams = CopyOnWriteArrayList<String>()

    /** Drops every open Gemini Live connection, as a service that went away would. */
    fun dropLiveSessions() = liveSockets.forEach { (it as RealWebSocket).failWebSocket(IOException("service_gone"), null) }

    internal fun reset() {
        liveSockets.clear()
        sttStreams.clear()
    }

    /** Gemini Live: setup, then audio in; its transcription and its audio (resampled) out. */
    internal fun live(request: RecordedRequest): MockResponse {
        val token = request.requestUrl?.queryParameter("access_token").orEmpty()
        synchronized(Backend) { Backend.liveTokens[token] } ?: throw ApiError(401, "invalid_token")
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var target = ""
            private var transcribe = false
            private val speech = Speech { utterance -> answer(utterance) }
            private lateinit var socket: WebSocket

            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
                liveSockets += webSocket
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                message.optJSONObject("setup")?.let { setup ->
                    target = setup.getJSONObject("generationConfig").getJSONObject("translationConfig").getString("targetLanguageCode")
                    transcribe = setup.has("inputAudioTranscription")
                    webSocket.send(JSONObject().put("setupComplete", JSONObject()).toString())
                }
                // Only setup and realtimeInput audio are handled here, so any other message, such
                // as clientContent text, gets no answer in this stub, unlike Gemini Live, which
                // answers a client turn.
                message.optJSONObject("realtimeInput")?.optJSONObject("audio")?.let {
                    speech.feed(Base64.getDecoder().decode(it.getString("data")))
                }
            }

            private fun answer(utterance: Speech.Utterance) {
                val language = Speech.languageOf(utterance.hertz)
                if (transcribe) {
                    val transcription = JSONObject().put("text", Speech.sentence(language, utterance.durationMs))
                    send(JSONObject().put("inputTranscription", transcription))
                }
                // Speech already in the target language is not echoed (echoTargetLanguage false).
                if (language != target) {
                    Speech.resample24k(utterance.audio).toList().chunked(9_600).forEach { part ->
                        val data = JSONObject().put("mimeType", "audio/pcm;rate=24000")
                            .put("data", Base64.getEncoder().encodeToString(part.toByteArray()))
                        send(JSONObject().put("modelTurn", JSONObject().put("parts", JSONArray().put(JSONObject().put("inlineData", data)))))
                    }
                }
                send(JSONObject().put("turnComplete", true))
            }

            private fun send(content: JSONObject) = socket.send(JSONObject().put("serverContent", content).toString())

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                liveSockets -= webSocket
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                liveSockets -= webSocket
            }
        })
    }

    /**
     * Deepgram's streaming recognition, and the backend's proxy of it: interim results while a
     * voice is heard, a final result after it, then UtteranceEnd.
     */
    internal fun speechToText(request: RecordedRequest, proxy: Boolean): MockResponse {
        val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
        if (proxy) {
            synchronized(Backend) { Backend.authorize(request) }
        } else {
            val expiresAt = synchronized(Backend) { Backend.sttTokens[token] }
            if (expiresAt == null || expiresAt <= System.currentTimeMillis()) throw ApiError(401, "invalid_token")
        }
        val language = request.requestUrl?.queryParameter("language").orEmpty()
        sttStreams += if (proxy) "proxy" else "deepgram"
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private lateinit var socket: WebSocket
            // On both the Deepgram and the proxy path, interim results and UtteranceEnd are sent
            // whatever the query asks. Deepgram itself sends interim results only with
            // interim_results=true, and UtteranceEnd only when utterance_end_ms is set.
            private val speech = Speech(
                onSpeaking = { ms -> if (ms % 200 == 0) results(Speech.sentence(language, ms).trimEnd('.'), ms, final = false) },
                onUtterance = { utterance ->
                    results(Speech.sentence(language, utterance.durationMs), utterance.durationMs, final = true)
                    socket.send(JSONObject().put("type", "UtteranceEnd").toString())
                },
            )

            private fun results(transcript: String, durationMs: Int, final: Boolean) {
                val alternatives = JSONArray().put(JSONObject().put("transcript", transcript))
                socket.send(
                    JSONObject().put("type", "Results").put("channel", JSONObject().put("alternatives", alternatives))
                        .put("is_final", final).put("speech_final", final).put("duration", durationMs / 1000.0).toString(),
                )
            }

            override fun onOpen(webSocket: WebSocket, response: Response) {
                socket = webSocket
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) = speech.feed(bytes.toByteArray())

            override fun onMessage(webSocket: WebSocket, text: String) {
                // A CloseStream message is ignored in this stub, unlike Deepgram, which then sends
                // its last results and closes the stream.
                if (JSONObject(text).optString("type") == "Finalize") speech.flush()
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let { }
        })
    }

    /**
     * The backend's cascade session: each committed segment is translated (marked with its target
     * language) and spoken (a tone whose length follows the text) as 24 kHz PCM.
     */
    internal fun session(request: RecordedRequest): MockResponse {
        synchronized(Backend) { Backend.authorize(request) }
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var target = ""

            override fun onMessage(webSocket: WebSocket, text: String) {
                val message = JSONObject(text)
                when (message.optString("type")) {
                    "session.start" -> {
                        target = message.getString("direction").substringAfter("-")
                        webSocket.send(JSONObject().put("type", "session.ready").toString())
                    }
                    "segment.commit" -> {
                        val started = System.currentTimeMillis()
                        val id = message.getString("segment_id")
                        val source = message.getString("text")
                        webSocket.send(JSONObject().put("type", "translation.start").put("segment_id", id).toString())
                        webSocket.send(
                            JSONObject().put("type", "translation.final").put("segment_id", id).put("source_text", source)
                                .put("translation", "[$target] $source").put("translation_ms", System.currentTimeMillis() - started).toString(),
                        )
                        val audio = Speech.tone(400, source.length * MS_PER_CHARACTER, 24_000)
                        webSocket.send(JSONObject().put("type", "audio.start").put("format", "pcm_s16le").put("sample_rate", 24_000).toString())
                        audio.toList().chunked(4_800).forEach { webSocket.send(it.toByteArray().toByteString()) }
                        webSocket.send(JSONObject().put("type", "audio.end").put("total_ms", source.length * MS_PER_CHARACTER).toString())
                    }
                    "session.stop" -> webSocket.close(1000, "session_stop")
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) = webSocket.close(1000, null).let { }
        })
    }

    private const val MS_PER_CHARACTER = 60
}
