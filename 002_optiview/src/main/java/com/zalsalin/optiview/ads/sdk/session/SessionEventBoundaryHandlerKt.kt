package com.zalsalin.optiview.ads.sdk.session

/** How close to an event boundary the next event's GAM session is preloaded. */
internal const val NEXT_EVENT_PRELOAD_WINDOW_MS: Long = 8_000
