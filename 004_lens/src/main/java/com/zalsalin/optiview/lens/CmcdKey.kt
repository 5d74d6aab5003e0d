/*
 * Lists the CMCD keys Lens reserves, pairing each enum name with its short wire key.
 */
package com.zalsalin.optiview.lens

/**
 * The CMCD wire keys Lens reserves; [code] is the key as written on the wire.
 */
internal enum class CmcdKey(val code: String) {
    EVENT("e"),
    CUSTOM_EVENT_NAME("cen"),
    TIMESTAMP("ts"),
    /**
     * CmcdEncoder reads this code from every report to group truncation warnings by session.
     */
    SESSION_ID("sid"),
    SEQUENCE_NUMBER("sn"),
    VERSION("v"),
    CONTENT_ID("cid"),
    STREAM_FORMAT("sf"),
    STREAM_TYPE("st"),
    HOSTNAME("h"),
    STATE("sta"),
    PLAYHEAD_TIME("pt"),
    PLAYBACK_RATE("pr"),
    STARTUP("su"),
    MEDIA_START_DELAY("msd"),
    BUFFER_STARVATION("bs"),
    BUFFER_STARVATION_ABSOLUTE("bsa"),
    BUFFER_STARVATION_DURATION("bsd"),
    BUFFER_STARVATION_DURATION_ABSOLUTE("bsda"),
    ERROR_CODES("ec"),
    BUFFER_LENGTH("bl"),
    TARGET_BUFFER_LENGTH("tbl"),
    ENCODED_BITRATE("br"),
    TOP_BITRATE("tb"),
    LOWEST_BITRATE("lb"),
    PLAYHEAD_BITRATE("pb"),
    AGGREGATE_BITRATE("ab"),
    TOP_AGGREGATE_BITRATE("tab"),
    LOWEST_AGGREGATE_BITRATE("lab"),
    MEASURED_THROUGHPUT("mtp"),
    LATENCY("ltc"),
    DROPPED_FRAMES_ABSOLUTE("dfa"),
    BACKGROUNDED("bg"),
    NON_RENDERED("nr"),
}
