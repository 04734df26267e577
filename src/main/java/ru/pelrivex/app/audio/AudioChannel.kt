package ru.pelrivex.app.audio

/**
 * Where AudioPlayer plays a PCM stream: BOTH on a mono track, LEFT or RIGHT on one side of a
 * stereo track.
 */
enum class AudioChannel {
    LEFT,
    RIGHT,
    /**
     * The only value that needs no stereo track.
     */
    BOTH,
}
