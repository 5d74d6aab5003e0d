package com.zalsalin.optiview.ads.core

/** A player outcome fed to [AdBreakSequencer.onOutcome]. */
enum class AdBreakOutcome {
    ASSET_STARTED, ASSET_ENDED, ASSET_ERRORED, BACKDROP_ELAPSED, BREAK_ELAPSED, SUCCESSOR_CHANGED, SLATE_ELAPSED, SLATE_ERRORED,
}
