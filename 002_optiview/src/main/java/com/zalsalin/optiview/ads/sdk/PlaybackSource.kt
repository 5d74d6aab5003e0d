/*
 * Whether a playback event comes from an ad or from content.
 */
package com.zalsalin.optiview.ads.sdk

public enum class PlaybackSource {
    AD,
    CONTENT,
}
