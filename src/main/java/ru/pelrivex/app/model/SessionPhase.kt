/*
 * Lifecycle phases of a session, including reconnecting and error states.
 */
package ru.pelrivex.app.model

enum class SessionPhase {
    IDLE,
    CONNECTING,
    LISTENING,
    TRANSLATING,
    SPEAKING,
    RECONNECTING,
    ERROR,
}
