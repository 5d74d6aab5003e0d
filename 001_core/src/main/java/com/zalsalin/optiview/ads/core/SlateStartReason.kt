package com.zalsalin.optiview.ads.core

/** Why a slate started. */
enum class SlateStartReason { NO_AD, ADS_ENDED }
