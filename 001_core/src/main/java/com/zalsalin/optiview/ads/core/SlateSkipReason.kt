package com.zalsalin.optiview.ads.core

/** Why a slate did not fill a break. */
enum class SlateSkipReason { NO_SLATE, NOT_RENDERED, NO_TIME_LEFT, BELOW_MIN_DURATION }
