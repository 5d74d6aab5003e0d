package com.zalsalin.optiview.ads.core

/** A media quality request for [PlayerAdapter.setVideoQuality]. */
enum class VideoQuality { LOWEST }
