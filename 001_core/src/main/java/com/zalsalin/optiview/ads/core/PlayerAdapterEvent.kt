package com.zalsalin.optiview.ads.core

/** Events a [PlayerAdapter] delivers to its listeners. */
enum class PlayerAdapterEvent {
    PLAYING, PAUSE, SEEKED, WAITING, ENDED, ERROR, TIMEUPDATE, TIMEDMETADATA, VOLUMECHANGE, EXTERNALPLAYBACKCHANGE,
}
