/*
 * Extracts a pairing token from invite text, accepting either a pair link or the bare token.
 */
package ru.pelrivex.app.model

object PhoneInvitePayload {
    private val tokenRegex = Regex("^[A-Za-z0-9_-]{6,80}$")

    fun tokenFrom(value: String): String? {
        val trimmed = value.trim()
        val token = when {
            trimmed.startsWith("https://invite.example/pair/") ->
                trimmed.substringAfter("https://invite.example/pair/").substringBefore("?")
            trimmed.startsWith("http://invite.example/pair/") ->
                trimmed.substringAfter("http://invite.example/pair/").substringBefore("?")
            tokenRegex.matches(trimmed) -> trimmed
            else -> null
        }
        // Link tokens are rechecked against 6 to 80 letters, digits, _ or -, so a link ending in
        // "ab" gives null.
        return token?.takeIf { tokenRegex.matches(it) }
    }
}
