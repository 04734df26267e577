/*
 * Three conversation modes a session can be set to.
 */
package ru.pelrivex.app.model

enum class ConversationMode {
    SINGLE,
    DUO,
    TWO_PHONES,
}
