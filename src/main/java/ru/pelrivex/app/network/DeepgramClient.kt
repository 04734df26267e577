/*
 * Streams 16 kHz mono 16-bit PCM over a WebSocket to a speech-to-text endpoint and turns its JSON
 * replies into interim and final transcript callbacks. Call connect first; until then and after
 * close, sendAudio does nothing because the socket is null. Final results and utterance ends pass
 * through a TranscriptChunker, then through emitChunks, which gives each chunk a random id and
 * drops repeats. Parse and connection errors reach onFailure as short string codes.
 */
package ru.pelrivex.app.network

import java.net.URLEncoder
import java.util.UUID

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString.Companion.toByteString

import org.json.JSONObject

import ru.pelrivex.app.model.Direction

class DeepgramClient(
  private val apiClient: ApiClient,
  private val direction: Direction,
  private val onOpen: () -> Unit,
  private val onInterim: (String) -> Unit,
  private val onFinal: (String, String) -> Unit,
  private val onFailure: (String) -> Unit,
  private val appAccessToken: String,
  private val modelId: String = "nova-3",
  private val proxy: Boolean = false,
) {
  /**
   * Null before connect and after close.
   */
  private var socket: WebSocket? = null
  private val chunker = TranscriptChunker()
  /**
   * Shared by every emitChunks call, so a repeat is caught even when one chunk comes from an
   * UtteranceEnd flush and the next from a final result.
   */
  private var lastEmittedKey = ""

  /**
   * The token argument is the bearer only when proxy is false; in proxy mode appAccessToken is
   * sent instead.
   */
  fun connect(token: String) {
    val language = URLEncoder.encode(direction.sourceLanguage, "UTF-8")
    val model = URLEncoder.encode(modelId, "UTF-8")
    val directUrl =
      "wss://api.deepgram.com/v1/listen?" +
        "model=$model&language=$language&encoding=linear16&sample_rate=16000&channels=1" +
        "&interim_results=true&punctuate=true&smart_format=true&endpointing=300&utterance_end_ms=700&vad_events=true"
    val proxyUrl = "wss://api.example/api/v1/stt/stream?language=$language&model=$model"
    val request =
      Request.Builder()
        .url(if (proxy) proxyUrl else directUrl)
        .header("Authorization", "Bearer ${if (proxy) appAccessToken else token}")
        .build()
    socket = apiClient.http.newWebSocket(request, Listener())
  }

  fun sendAudio(bytes: ByteArray) {
    socket?.send(bytes.toByteString())
  }

  fun close() {
    // Finalize is sent on the same socket before the close frame, so it is queued ahead of it.
    socket?.send("""{"type":"Finalize"}""")
    socket?.close(1000, "session_stop")
    socket = null
  }

  private fun emitChunks(chunks: List<String>) {
    for (chunk in chunks) {
      // Normalized text, used to skip a chunk identical to the one just emitted
      val key = chunk.trim().lowercase().replace(Regex("""\s+"""), " ")
      // For example, "Hello  world" followed by " hello world" both normalize to "hello world", so
      // the second is skipped.
      if (chunk.isBlank() || key == lastEmittedKey) continue
      lastEmittedKey = key
      onFinal(UUID.randomUUID().toString(), chunk)
    }
  }

  private inner class Listener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) = onOpen()

    override fun onMessage(webSocket: WebSocket, text: String) {
      runCatching {
        val json = JSONObject(text)
        // An UtteranceEnd message has no transcript; it only flushes the text the chunker still
        // holds.
        if (json.optString("type") == "UtteranceEnd") {
          emitChunks(chunker.flush())
          return
        }
        if (json.optString("type") != "Results") return
        val alternatives =
          json
            .getJSONObject("channel")
            .getJSONArray("alternatives")
        if (alternatives.length() == 0) return
        val alternative = alternatives.getJSONObject(0)
        val transcript = alternative.optString("transcript").trim()
        if (transcript.isEmpty()) return
        // A final result goes to the chunker, and the chunker's remaining text is shown as
        // interim. A non-final result is previewed together with the text already held.
        if (json.optBoolean("is_final")) {
          emitChunks(chunker.addStable(transcript, json.optDouble("duration", 0.0), json.optBoolean("speech_final")))
          val preview = chunker.preview("")
          if (preview.isNotBlank()) onInterim(preview)
        } else {
          onInterim(chunker.preview(transcript))
        }
      }.onFailure {
        onFailure("stt_response_invalid")
      }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      onFailure("stt_connection_failed")
    }
  }
}
