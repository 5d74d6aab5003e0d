/*
 * Holds a required playback state string and a required target string.
 */
package com.zalsalin.optiview.ads.core

data class ExternalPlaybackChange(
    val state: String,
    val target: String
)
