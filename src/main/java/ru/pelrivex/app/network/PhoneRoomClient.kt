/*
 * Keeps one WebSocket open to a phone room on the translation server, where two clients coordinate
 * a shared translation session. connect opens the socket, and on open the listener sends room.join
 * with this client's direction and headset state. After that, the control methods send JSON
 * commands and sendAudio sends raw binary frames. Incoming text frames become State snapshots or
 * error codes, and incoming binary frames are passed on as audio, all through the caller's
 * Listener.
 */
package ru.pelrivex.app.network

import java.net.URLEncoder

import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

import ru.pelrivex.app.model.Direction

class PhoneRoomClient(
    private val apiClient: ApiClient,
    private val roomId: String,
    private val clientId: String,
    private val direction: Direction,
    private val headsetConnected: Boolean,
    private val appAccessToken: String,
    private val listener: Listener,
) {
    /**
     * Snapshot built from each room.state message; any flag the server leaves out reads as false,
     * so a partial message looks like not online, not ready and not translating.
     */
    data class State(
        val roomId: String,
        val direction: Direction,
        val headsetConnected: Boolean,
        val peerOnline: Boolean,
        val peerHeadsetConnected: Boolean,
        val canRequest: Boolean,
        val requestByMe: Boolean,
        val requestByPeer: Boolean,
        val canStart: Boolean,
        val readyByMe: Boolean,
        val readyByPeer: Boolean,
        val accepted: Boolean,
        val translating: Boolean,
    )

    /**
     * Callbacks are invoked from the socket listener on OkHttp's thread, not the caller's;
     * onDisconnected fires both for a clean close and for a failure.
     */
    interface Listener {
        fun onState(state: State)
        fun onAudioChunk(bytes: ByteArray)
        fun onError(code: String)
        fun onDisconnected()
    }

    /**
     * Null before connect and after close; every send goes through a safe call, so commands issued
     * then are dropped silently.
     */
    private var socket: WebSocket? = null

    fun connect() {
        val encodedClientId = URLEncoder.encode(clientId, "UTF-8")
        // roomId is trimmed and uppercased in the path, so " ab12 " and "AB12" reach the same
        // room; clientId is form-encoded, so a space becomes '+'.
        val url = "wss://translator.example/api/v1/phone-rooms/${roomId.trim().uppercase()}?client_id=$encodedClientId"
        socket = apiClient.http.newWebSocket(
            Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $appAccessToken")
                .build(),
            SocketListener(),
        )
    }

    fun updateHeadset(connected: Boolean) {
        sendJson(
            JSONObject()
                .put("type", "room.headset")
                .put("connected", connected),
        )
    }

    fun updateDirection(direction: Direction) {
        sendJson(
            JSONObject()
                .put("type", "room.direction")
                .put("direction", direction.id),
        )
    }

    fun requestTranslation() {
        sendJson(JSONObject().put("type", "room.request"))
    }

    fun markReady() {
        sendJson(JSONObject().put("type", "room.ready"))
    }

    fun acceptRequest() {
        sendJson(JSONObject().put("type", "room.accept"))
    }

    fun swapLanguages() {
        sendJson(JSONObject().put("type", "room.swap_languages"))
    }

    fun stopTranslation() {
        sendJson(JSONObject().put("type", "room.stop"))
    }

    fun sendAudio(bytes: ByteArray) {
        socket?.send(bytes.toByteString())
    }

    /**
     * Sends the normal-closure code 1000; nulling the field afterwards turns later commands and
     * audio into no-ops.
     */
    fun close() {
        socket?.close(1000, "room_close")
        socket = null
    }

    /**
     * Uses the socket handed to onOpen rather than the field, and always sends the constructor's
     * direction and headset values; updateDirection and updateHeadset send messages but never
     * change those fields.
     */
    private fun sendJoin(webSocket: WebSocket) {
        webSocket.send(
            JSONObject()
                .put("type", "room.join")
                .put("direction", direction.id)
                .put("headset_connected", headsetConnected)
                .toString(),
        )
    }

    private fun sendJson(payload: JSONObject) {
        socket?.send(payload.toString())
    }

    private inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sendJoin(webSocket)
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            // Any exception here, from a malformed payload or from a listener callback, is
            // reported as room_response_invalid; unknown message types are ignored.
            runCatching {
                val payload = JSONObject(text)
                when (payload.optString("type")) {
                    "room.state" -> listener.onState(
                        State(
                            roomId = payload.optString("room_id"),
                            direction = Direction.fromId(payload.optString("direction")) ?: direction,
                            headsetConnected = payload.optBoolean("headset_connected"),
                            peerOnline = payload.optBoolean("peer_online"),
                            peerHeadsetConnected = payload.optBoolean("peer_headset_connected"),
                            canRequest = payload.optBoolean("can_request"),
                            requestByMe = payload.optBoolean("request_by_me"),
                            requestByPeer = payload.optBoolean("request_by_peer"),
                            canStart = payload.optBoolean("can_start"),
                            readyByMe = payload.optBoolean("ready_by_me"),
                            readyByPeer = payload.optBoolean("ready_by_peer"),
                            accepted = payload.optBoolean("accepted"),
                            translating = payload.optBoolean("translating"),
                        ),
                    )
                    "error" -> listener.onError(payload.optString("code", "unknown"))
                }
            }.onFailure {
                listener.onError("room_response_invalid")
            }
        }

        /**
         * Binary frames are treated only as audio and are passed on as a byte array.
         */
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            listener.onAudioChunk(bytes.toByteArray())
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            listener.onDisconnected()
        }

        /**
         * The Throwable and response are dropped; the listener only learns that the room
         * disconnected.
         */
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            listener.onDisconnected()
        }
    }
}
