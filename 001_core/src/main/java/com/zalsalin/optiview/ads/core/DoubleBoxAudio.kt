package com.zalsalin.optiview.ads.core

/** Which box's audio plays during a double-box break. */
enum class DoubleBoxAudio { AD, CONTENT }
