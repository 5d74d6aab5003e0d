package com.zalsalin.optiview.ads.core

/** Why a break has no playable ad; [value] is the diagnostic reason. */
enum class NoPlayableAssetReason(val value: String) {
    NO_VARIANT("no-variant"),
    NO_QUALIFYING_VARIANT("no-qualifying-variant"),
    NO_ASSETS("no-assets"),
    LSHAPE_CONTENT_SKIPPED("lshape-content-skipped"),
}
