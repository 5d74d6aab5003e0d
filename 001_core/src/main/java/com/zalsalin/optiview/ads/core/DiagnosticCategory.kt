package com.zalsalin.optiview.ads.core

/** Area a diagnostic code belongs to. */
enum class DiagnosticCategory { BREAK, CHAINING, EVENT, GAM, LIFECYCLE, MANIFEST, PLAYBACK, PRELOAD, SESSION }
