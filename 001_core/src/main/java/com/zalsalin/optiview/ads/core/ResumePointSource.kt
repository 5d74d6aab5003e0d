package com.zalsalin.optiview.ads.core

/** Where a resume distance came from. */
enum class ResumePointSource { SNAPBACK, CLIENT, MANIFEST, AD_DURATION }
