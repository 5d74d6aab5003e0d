package com.zalsalin.optiview.lens

/**
 * 播放器原始事实 listener。
 */
fun interface LensPlayerListener {
    /**
     * 播放器原始事实。
     */
    fun onFact(fact: LensPlayerFact)
}
