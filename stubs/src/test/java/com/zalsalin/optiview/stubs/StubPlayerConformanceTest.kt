package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.testkit.PlayerAdapterConformanceTest

/** Job T1: the testkit's conformance suite over the player stand-in. */
class StubPlayerConformanceTest : PlayerAdapterConformanceTest() {
    override fun createAdapter(): PlayerAdapter = StubPlayer()

    override fun triggerVolumeChange(adapter: PlayerAdapter): Boolean {
        adapter.volume = if (adapter.volume > 0.5) 0.2 else 0.8
        return true
    }
}
