package com.zalsalin.optiview.ads.core

/** Why a slate started. */
enum class SlateStartReason(val value: String) {
    NO_AD("no-ad"),
    ADS_ENDED("ads-ended"),
}
