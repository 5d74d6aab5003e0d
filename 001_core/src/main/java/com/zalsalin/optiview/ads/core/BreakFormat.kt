package com.zalsalin.optiview.ads.core

/** Presentation format of a break variant; [value] is the manifest string. */
enum class BreakFormat(val value: String) {
    SINGLE("single"),
    DOUBLE("double"),
    LSHAPE_AD("lshape_ad"),
    LSHAPE_CONTENT("lshape_content"),
    OVERLAY("overlay"),
    ;

    companion object {
        /** The format named by [value]; an absent or unknown string gives SINGLE (the raw string decides known vs unknown). */
        fun from(value: String?): BreakFormat = entries.firstOrNull { it.value == value } ?: SINGLE
    }
}
