/*
 * Snapshot of playback before an SSB switch (mode, source, position, live, paused) and its
 * trigger, plus a volatile phase, activation time and announced flag.
 */
package com.zalsalin.optiview.ads.sdk.session

import com.zalsalin.optiview.ads.core.DeliveryMode
import com.zalsalin.optiview.ads.core.SsbSwitchPhase

class SsbSwitchState(
    val previousMode: DeliveryMode,
    val previousSource: String,
    val previousPosition: Double,
    val previousLive: Boolean,
    val previousPaused: Boolean,
    val trigger: String,
    @Volatile var phase: SsbSwitchPhase = SsbSwitchPhase.SWITCHING,
    @Volatile var activeAtMs: Long? = null,
    @Volatile var announced: Boolean = false,
)
