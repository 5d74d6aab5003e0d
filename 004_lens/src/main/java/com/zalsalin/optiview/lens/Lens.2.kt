package com.zalsalin.optiview.lens

/** Wire codes of the ad events. */
internal val AD_CID_EVENTS = setOf(
    "as",
    "ae",
    "sk"
)
