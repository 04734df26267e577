/*
 * Connection and handshake phases of a phone room.
 */
package ru.pelrivex.app.model

enum class PhoneRoomPhase {
    DISCONNECTED,
    CONNECTING,
    WAITING_PEER,
    READY,
    REQUEST_SENT,
    REQUEST_RECEIVED,
    TRANSLATING,
}
