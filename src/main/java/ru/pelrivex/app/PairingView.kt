/*
 * Enumerates three pairing screens: choices, QR code and scanning.
 */
package ru.pelrivex.app

internal enum class PairingView {
    CHOICES,
    QR,
    SCAN,
}
