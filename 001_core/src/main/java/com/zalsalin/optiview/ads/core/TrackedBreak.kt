package com.zalsalin.optiview.ads.core

/**
 * break 정보와 그 상태를 함께 추적하는 wrapper.
 */
class TrackedBreak(var breakInfo: Break, var state: BreakState)
