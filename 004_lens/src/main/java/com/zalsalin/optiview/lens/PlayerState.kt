package com.zalsalin.optiview.lens

/** Player states, each with its single-character code. */
enum class PlayerState(
    /** The single-character state code. */
    val code: String,
) {
    /** Startup has not yet produced stable playback. */
    STARTING("s"),

    /** Playback is actively progressing. */
    PLAYING("p"),

    /** The player is seeking to a new position. */
    SEEKING("k"),

    /** Playback has stalled while rebuffering. */
    REBUFFERING("r"),

    /** Playback is paused. */
    PAUSED("a"),

    /** Playback is waiting. */
    WAITING("w"),

    /** Playback has completed. */
    ENDED("e"),

    /** Playback has reached a fatal error state. */
    FATAL("f"),

    /** Playback was quit. */
    QUIT("q"),

    /** The player is preloading. */
    PRELOADING("d"),
}
