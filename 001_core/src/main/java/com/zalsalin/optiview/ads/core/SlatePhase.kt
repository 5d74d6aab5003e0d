package com.zalsalin.optiview.ads.core

/** When a slate is requested: at break begin or after the last ad. */
enum class SlatePhase { BEGIN, ADS_ENDED }
