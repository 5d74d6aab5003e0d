package com.zalsalin.optiview.ads.core

/** Phase of a switch to the SSB stream and back. */
enum class SsbSwitchPhase { SWITCHING, ACTIVE, RESTORING, FAILED }
