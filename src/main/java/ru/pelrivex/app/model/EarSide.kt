/*
 * Left or right ear, with opposite flipping one to the other.
 */
package ru.pelrivex.app.model

enum class EarSide {
    LEFT,
    RIGHT;

    val opposite: EarSide
        get() = if (this == LEFT) RIGHT else LEFT
}
