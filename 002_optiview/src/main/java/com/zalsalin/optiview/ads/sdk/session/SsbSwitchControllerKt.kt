/*
 * Timeouts, windows and an attempt count used for SSB switching, with the *_MS values in
 * milliseconds.
 */
@file:JvmName("SsbSwitchControllerKt")

package com.zalsalin.optiview.ads.sdk.session

const val SSB_LOAD_TIMEOUT_MS = 15_000L

const val SSB_ACTIVE_TIMEOUT_MS = 1_500L

const val SSB_RECEIVER_PAUSE_WINDOW_MS = 3_000L

const val SSB_RESTORE_PLAYING_BACKSTOP_MS = 10_000L

const val SSB_RESTORE_ATTEMPTS = 2
