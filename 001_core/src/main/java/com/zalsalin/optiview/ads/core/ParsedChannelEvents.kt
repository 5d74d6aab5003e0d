package com.zalsalin.optiview.ads.core

/** Parsed channel events together with the issues found while parsing. */
data class ParsedChannelEvents(val events: List<ChannelEvent>?, val issues: List<ChannelEventIssue>)
