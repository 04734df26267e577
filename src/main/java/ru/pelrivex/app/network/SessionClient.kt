/*
 * Runs one translation session over a WebSocket. connect opens it, and once the socket opens the
 * listener sends session.start with the direction, speed and volume. commit then sends each text
 * segment to translate, and close sends session.stop before closing. Server text frames drive the
 * Listener through readiness, translation and audio start and end events, while binary frames are
 * passed on as audio chunks.
 */
package ru.pelrivex.app.network

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString

import org.json.JSONObject

import ru.pelrivex.app.model.Direction

class SessionClient(
    private val apiClient: ApiClient,
    private val direction: Direction,
    private val speed: Float,
    private val volume: Float,
    private val appAccessToken: String,
    private val listener: Listener,
) {
    interface Listener {
        fun onReady()
        fun onTranslationStarted()
        fun onTranslation(source: String, translation: String, latencyMs: Int)
        fun onAudioStarted(format: String, sampleRate: Int, volume: Float)
        fun onAudioChunk(bytes: ByteArray)
        fun onAudioEnded(totalMs: Int)
        fun onError(code: String)
        fun onDisconnected()
    }

    private var socket: WebSocket? = null

    fun connect() {
        val request = Request.Builder()
            .url("wss://translator.example/api/v1/session")
            .header("Authorization", "Bearer $appAccessToken")
            .build()
        socket = apiClient.http.newWebSocket(request, SocketListener())
    }

    /**
     * captured_at_ms is the wall-clock time at the moment of sending; the call is dropped silently
     * if the socket is null.
     */
    fun commit(segmentId: String, text: String) {
        val payload = JSONObject()
            .put("type", "segment.commit")
            .put("segment_id", segmentId)
            .put("text", text)
            .put("captured_at_ms", System.currentTimeMillis())
        socket?.send(payload.toString())
    }

    /**
     * session.stop is queued ahead of the close frame, so it goes out before closure; after this
     * the field is null and commit does nothing.
     */
    fun close() {
        socket?.send(JSONObject().put("type", "session.stop").toString())
        socket?.close(1000, "session_stop")
        socket = null
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            // voice is fixed to default; speed and volume come from the constructor and cannot be
            // changed during the session.
            val start = JSONObject()
                .put("type", "session.start")
                .put("direction", direction.id)
                .put("voice", "default")
                .put("speed", speed)
                .put("volume", volume)
            webSocket.send(start.toString())
        }

        /**
         * Missing numeric fields read as 0 and missing strings as empty; unknown types are
         * ignored, and any exception, including one thrown by a listener callback, is reported as
         * invalid_response.
         */
        override fun onMessage(webSocket: WebSocket, text: String) {
            runCatching {
                val payload = JSONObject(text)
                // The volume handed to onAudioStarted is this client's own setting, not a value
                // from the server.
                when (payload.optString("type")) {
                    "session.ready" -> listener.onReady()
                    "translation.start" -> listener.onTranslationStarted()
                    "translation.final" -> listener.onTranslation(
                        source = payload.optString("source_text"),
                        translation = payload.optString("translation"),
                        latencyMs = payload.optInt("translation_ms"),
                    )
                    "audio.start" -> listener.onAudioStarted(
                        format = payload.optString("format"),
                        sampleRate = payload.optInt("sample_rate"),
                        volume = volume,
                    )
                    "audio.end" -> listener.onAudioEnded(payload.optInt("total_ms"))
                    "error" -> listener.onError(payload.optString("code", "unknown"))
                }
            }.onFailure {
                listener.onError("invalid_response")
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onAudioChunk(bytes.toByteArray())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onDisconnected()
        }

        /**
         * Failures and clean closes both end in onDisconnected, with no cause passed on.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onDisconnected()
        }
    }
}
