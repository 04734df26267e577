/*
 * Part of the backend stand-in (stubs/Backend.kt): the phone rooms, where two phones pair, agree
 * to start and relay each other's translated audio over wss://translator.example.
 */
package ru.pelrivex.stubs

import java.security.SecureRandom
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONObject

internal class Rooms {
    private class Member(val clientId: String, var direction: String, var headset: Boolean) {
        var socket: WebSocket? = null
    }

    private class Room(val id: String) {
        val members = LinkedHashMap<String, Member>()
        val ready = mutableSetOf<String>()
        var requestBy: String? = null
        var accepted = false
        var translating = false

        fun peerOf(member: Member) = members.values.firstOrNull { it !== member }
    }

    private val rooms = mutableMapOf<String, Room>()
    private val random = SecureRandom()

    @Synchronized
    fun clear() {
        rooms.values.forEach { room -> room.members.values.forEach { it.socket?.close(1001, "server_reset") } }
        rooms.clear()
    }

    /** A new empty room; its id is the six-character code a phone can also join by. */
    @Synchronized
    fun create(): String {
        var id: String
        do {
            id = (1..6).map { CODE_CHARACTERS[random.nextInt(CODE_CHARACTERS.length)] }.joinToString("")
        } while (id in rooms)
        rooms[id] = Room(id)
        return id
    }

    /** Lets a client into a room before it connects, as an invite or its use does. */
    @Synchronized
    fun admit(roomId: String, clientId: String, direction: String, headset: Boolean) {
        rooms.getValue(roomId).members.getOrPut(clientId) { Member(clientId, direction, headset) }
    }

    @Synchronized
    fun connect(roomId: String, clientId: String): MockResponse {
        val room = rooms[roomId] ?: throw ApiError(404, "room_not_found")
        if (clientId.isBlank()) throw ApiError(400, "client_id_required")
        if (clientId !in room.members && room.members.size >= 2) throw ApiError(409, "room_full")
        return MockResponse().withWebSocketUpgrade(Connection(room, clientId))
    }

    private inner class Connection(private val room: Room, private val clientId: String) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Rooms) {
            val member = room.members.getOrPut(clientId) { Member(clientId, "", false) }
            member.socket?.close(1000, "replaced")
            member.socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Rooms) {
            val member = room.members[clientId]?.takeIf { it.socket === webSocket } ?: return
            val message = JSONObject(text)
            val peer = room.peerOf(member)
            val canStart = canStart(room, member)
            when (message.optString("type")) {
                "room.join" -> {
                    member.direction = peer?.direction?.takeIf(String::isNotBlank)?.let(::reverse) ?: message.optString("direction")
                    member.headset = message.optBoolean("headset_connected")
                }
                "room.headset" -> member.headset = message.optBoolean("connected")
                "room.direction" -> {
                    member.direction = message.optString("direction")
                    peer?.direction = reverse(member.direction)
                }
                "room.swap_languages" -> room.members.values.forEach { it.direction = reverse(it.direction) }
                "room.request" -> if (canStart && room.requestBy == null) room.requestBy = clientId
                "room.accept" -> if (canStart && room.requestBy == peer?.clientId) start(room)
                "room.ready" -> if (canStart) {
                    room.ready += clientId
                    if (room.ready.size == 2) start(room)
                }
                "room.stop" -> stop(room)
                else -> return
            }
            broadcast(room)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val peer = synchronized(this@Rooms) {
                val member = room.members[clientId]?.takeIf { it.socket === webSocket } ?: return
                room.peerOf(member)?.socket
            }
            peer?.send(bytes)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(webSocket: WebSocket) = synchronized(this@Rooms) {
            val member = room.members[clientId]?.takeIf { it.socket === webSocket } ?: return
            member.socket = null
            stop(room)
            broadcast(room)
        }
    }

    private fun canStart(room: Room, member: Member): Boolean {
        val peer = room.peerOf(member) ?: return false
        return peer.socket != null && member.headset && peer.headset && !room.translating
    }

    private fun start(room: Room) {
        room.accepted = true
        room.translating = true
        room.ready.clear()
        room.requestBy = null
    }

    private fun stop(room: Room) {
        room.accepted = false
        room.translating = false
        room.ready.clear()
        room.requestBy = null
    }

    /** Each connected member gets the room as seen from its side. */
    private fun broadcast(room: Room) {
        for (member in room.members.values) {
            val socket = member.socket ?: continue
            val peer = room.peerOf(member)
            val canStart = canStart(room, member)
            socket.send(
                JSONObject()
                    .put("type", "room.state")
                    .put("room_id", room.id)
                    .put("direction", member.direction)
                    .put("headset_connected", member.headset)
                    .put("peer_online", peer?.socket != null)
                    .put("peer_headset_connected", peer?.headset == true)
                    .put("can_request", canStart && room.requestBy == null)
                    .put("request_by_me", room.requestBy == member.clientId)
                    .put("request_by_peer", peer != null && room.requestBy == peer.clientId)
                    .put("can_start", canStart)
                    .put("ready_by_me", member.clientId in room.ready)
                    .put("ready_by_peer", peer != null && peer.clientId in room.ready)
                    .put("accepted", room.accepted)
                    .put("translating", room.translating)
                    .toString(),
            )
        }
    }

    companion object {
        private const val CODE_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        /** "vi-ru" becomes "ru-vi". */
        fun reverse(direction: String) = direction.split("-").reversed().joinToString("-")
    }
}
