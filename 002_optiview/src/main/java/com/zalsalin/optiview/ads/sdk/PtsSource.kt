/*
 * Where PTS break starts are mapped from: the player's media time, or in-stream Anvato cues.
 */
package com.zalsalin.optiview.ads.sdk

public enum class PtsSource(public val value: String) {
    MEDIA_TIME("mediaTime"),
    ANVATO_CUE("anvatoCue"),
}
