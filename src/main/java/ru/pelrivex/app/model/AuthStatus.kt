/*
 * Sign-in states: checking, signed out, pending and approved.
 */
package ru.pelrivex.app.model

enum class AuthStatus {
    CHECKING,
    SIGNED_OUT,
    PENDING,
    APPROVED,
}
