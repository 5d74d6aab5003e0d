package com.zalsalin.optiview.ads.core

/** Client-set ad insertion type: an inserted ad adds time, a replacement covers content. */
enum class AdInsertionType(val value: String) {
    INSERTION("insertion"),
    REPLACEMENT("replacement"),
}
