package com.zalsalin.optiview.ads.core

/** One recoverable issue found while parsing manifest `events`. */
data class ChannelEventIssue(
    val key: String,
    val message: String,
    val context: Map<String, Any?>,
)
