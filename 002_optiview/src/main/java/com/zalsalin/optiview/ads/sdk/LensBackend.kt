package com.zalsalin.optiview.ads.sdk

/** No-op. */
fun configureLensBackend() {}
