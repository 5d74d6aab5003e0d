package com.zalsalin.optiview.ads.core

/**
 * A single observation mapping the media-playback clock to the program-date-time
 * clock: `currentTime` is the media time and `programDateTimeMs` the matching
 * program date-time in ms.
 */
@OptiViewInternalApi
data class ProgramDateTimeSample(val currentTime: Double, val programDateTimeMs: Double)
