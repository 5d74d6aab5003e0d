package com.zalsalin.optiview.ads.core

/** Why a manifest slate was ignored. */
enum class SlateIssueReason(val value: String) {
    NOT_OBJECT("not-object"),
    INVALID_MIN_DURATION("invalid-min-duration"),
    NO_ASSETS("no-assets"),
    INVALID_ASSET("invalid-asset"),
}
