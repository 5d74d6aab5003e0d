package com.zalsalin.optiview.lens

/** The token values of the [CmcdKey.EVENT] `e` key. */
public enum class CmcdEvent(
    /** The wire token value. */
    public val code: String,
) {
    /** Time-interval report. */
    TIME_INTERVAL("t"),

    /** Play-state change. */
    PLAY_STATE_CHANGE("ps"),

    /** Content change. */
    CONTENT_ID_CHANGE("c"),

    /** Hostname change. */
    HOSTNAME_CHANGE("h"),

    /** Error. */
    ERROR("e"),

    /** Encoded bitrate change. */
    BITRATE_CHANGE("bc"),

    /** Audio muted. */
    MUTE("m"),

    /** Audio unmuted. */
    UNMUTE("um"),

    /** Playback rate change. */
    PLAYBACK_RATE_CHANGE("pr"),

    /** Backgrounded change. */
    BACKGROUND_CHANGE("b"),

    /** Player expanded. */
    PLAYER_EXPAND("pe"),

    /** Player collapsed. */
    PLAYER_COLLAPSE("pc"),

    /** Custom Lens event. */
    CUSTOM_EVENT("ce"),
}
