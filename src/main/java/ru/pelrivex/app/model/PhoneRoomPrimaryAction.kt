/*
 * Picks the phone room's main action from four flags.
 */
package ru.pelrivex.app.model

enum class PhoneRoomPrimaryAction {
    CONNECT_PHONE,
    START,
    WAITING_PEER,
    STOP;

    companion object {
        fun from(
            active: Boolean,
            peerOnline: Boolean,
            readyByMe: Boolean,
            translating: Boolean,
        ): PhoneRoomPrimaryAction =
            when {
                // Checked in order, so active or translating gives STOP even with the peer
                // offline.
                active || translating -> STOP
                !peerOnline -> CONNECT_PHONE
                readyByMe -> WAITING_PEER
                else -> START
            }
    }
}
