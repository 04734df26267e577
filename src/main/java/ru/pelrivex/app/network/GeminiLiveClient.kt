/*
 * Sends 16 kHz PCM audio to a live translation model over a WebSocket and relays its replies
 * through Listener. connect puts the access token in the URL. When the socket opens,
 * SocketListener sends a setup message with the target language, audio output and, optionally,
 * input transcription; a setupComplete reply triggers onReady. Outgoing audio is wrapped as base64
 * in realtimeInput JSON. Replies arrive as text frames or binary frames. Text frames and
 * JSON-looking binary frames go through handleMessage; other binary frames count as raw audio.
 */
package ru.pelrivex.app.network

import android.util.Base64

import java.net.URLEncoder

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONArray
import org.json.JSONObject

class GeminiLiveClient(
  private val apiClient: ApiClient,
  private val token: ApiClient.LiveToken,
  private val targetLanguage: String,
  private val transcriptEnabled: Boolean,
  private val listener: Listener,
) {
  interface Listener {
    fun onReady()
    fun onInputTranscript(text: String)
    fun onAudioChunk(bytes: ByteArray)
    fun onLongPause()
    fun onDisconnected()
    fun onError(code: String)
  }

  /**
   * Null before connect and after close; sendAudio then drops its data.
   */
  private var socket: WebSocket? = null

  fun connect() {
    // The token is URL-encoded because it travels in the query string.
    val key = URLEncoder.encode(token.accessToken, "UTF-8")
    val url =
      "wss://generativelanguage.googleapis.com/ws/google.ai.generativelanguage.v1alpha." +
        "GenerativeService.BidiGenerateContentConstrained?access_token=$key"
    socket = apiClient.http.newWebSocket(
      Request.Builder().url(url).build(),
      SocketListener(),
    )
  }

  fun sendAudio(bytes: ByteArray) {
    val message =
      JSONObject()
        .put(
          "realtimeInput",
          JSONObject()
            .put(
              "audio",
              JSONObject()
                .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .put("mimeType", "audio/pcm;rate=16000"),
            ),
        )
    socket?.send(message.toString())
  }

  fun close() {
    socket?.close(1000, "session_stop")
    socket = null
  }

  // 16 kHz mono 16-bit PCM is 32 bytes per millisecond; silence goes out in 100 ms chunks
  fun sendSilence(durationMs: Int = 300) {
    // Negative durations send nothing. For example, 250 ms gives 8000 bytes, sent as chunks of
    // 3200, 3200 and 1600.
    var remaining = durationMs.coerceAtLeast(0) * 32
    while (remaining > 0) {
      val size = remaining.coerceAtMost(3200)
      sendAudio(ByteArray(size))
      remaining -= size
    }
  }

  private inner class SocketListener : WebSocketListener() {
    override fun onOpen(webSocket: WebSocket, response: Response) {
      val generationConfig =
        JSONObject()
          .put("responseModalities", JSONArray().put("AUDIO"))
          .put(
            "translationConfig",
            JSONObject()
              .put("targetLanguageCode", targetLanguage)
              .put("echoTargetLanguage", false),
          )
      val setup =
        JSONObject()
          .put("model", "models/${token.model}")
          .put("generationConfig", generationConfig)
      // Input transcription is requested only when transcriptEnabled is true.
      if (transcriptEnabled) setup.put("inputAudioTranscription", JSONObject())
      webSocket.send(JSONObject().put("setup", setup).toString())
    }

    override fun onMessage(webSocket: WebSocket, text: String) = handleMessage(text)

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
      val text = bytes.utf8()
      // A binary frame that starts with "{" after optional whitespace is parsed as JSON; any other
      // binary frame goes straight to onAudioChunk.
      if (text.trimStart().startsWith("{")) handleMessage(text) else listener.onAudioChunk(bytes.toByteArray())
    }

    private fun handleMessage(text: String) {
      runCatching {
        val json = JSONObject(text)
        // setupComplete answers the setup message sent in onOpen; the rest of that message is not
        // read.
        if (json.has("setupComplete")) {
          listener.onReady()
          return
        }
        val server = json.optJSONObject("serverContent") ?: return
        // One serverContent can hold a transcript, turnComplete and audio parts together. They are
        // handled in that order.
        server.optJSONObject("inputTranscription")?.optString("text")?.let { transcript ->
          if (transcript.isNotBlank()) listener.onInputTranscript(transcript)
        }
        if (server.optBoolean("turnComplete")) listener.onLongPause()
        // A message without model parts stops here, after its transcript and turn flags are
        // handled.
        val parts = server.optJSONObject("modelTurn")?.optJSONArray("parts") ?: return
        for (index in 0 until parts.length()) {
          // Parts that are not objects, or that have no inline data, are skipped.
          val part = parts.optJSONObject(index) ?: continue
          val data = part.optJSONObject("inlineData")?.optString("data").orEmpty()
          if (data.isNotBlank()) {
            listener.onAudioChunk(Base64.decode(data, Base64.DEFAULT))
          }
        }
      }.onFailure {
        listener.onError("live_response_invalid")
      }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = listener.onDisconnected()

    /**
     * onError comes before onDisconnected, so the listener sees a disconnect both here and on a
     * normal close.
     */
    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
      listener.onError("live_connection_failed")
      listener.onDisconnected()
    }
  }
}
