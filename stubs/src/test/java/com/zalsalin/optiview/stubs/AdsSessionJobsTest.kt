package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.sdk.AdBreakPhase
import com.zalsalin.optiview.ads.sdk.AdTimeupdateEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBEGIN
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBREAKBEGIN
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBREAKEND
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADCLICK
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADEND
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADFIRSTQUARTILE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADMIDPOINT
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADTHIRDQUARTILE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADTIMEUPDATE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.PLAYING
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.WAITING
import com.zalsalin.optiview.ads.sdk.SessionConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetAddress

/** Jobs S1-S5: session start, break playback, player controls, skip and click, end and destroy. */
class AdsSessionJobsTest {
    @Test
    fun s1StartsASessionAndRefusesUnsignedFailedOrEmptyManifests() {
        Ads(manifest(brk("m", "20", ad("a")))).use { ads ->
            ads.start()
            assertTrue(ads.sdk.isSessionActive)
            val lifecycle = setOf("DA-SESSION-STARTING", "DA-DELIVERY-MODE-RESOLVED", "DA-INSERTION-TYPE-RESOLVED", "DA-SESSION-STARTED")
            assertEquals(lifecycle.toList(), ads.codes().filter { it in lifecycle }.distinct())
        }
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody(manifest())) // no X-Manifest-Signature
            server.enqueue(MockResponse().setResponseCode(500))
            server.enqueue(MockResponse().setBody(""))
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            Ads("", intercept = false).use { ads ->
                for (code in listOf("DA-MANIFEST-SIGNATURE-INVALID", "DA-MANIFEST-FETCH-FAILED", "DA-MANIFEST-FETCH-FAILED")) {
                    ads.diagnostics.clear()
                    try {
                        ads.start(SessionConfig(server.url("/manifest.json").toString()))
                        fail("$code: startSession should throw")
                    } catch (expected: Exception) {
                    }
                    assertTrue("$code in ${ads.codes()}", code in ads.codes())
                    assertFalse(ads.sdk.isSessionActive)
                }
            }
        }
    }

    @Test
    fun s2PlaysPreMidAndPostRollsSkipsUnplayableBreaksAndChainsBackToBackOnes() {
        val m = manifest(
            brk("pre", "0", ad("p1"), ad("p2"), extra = PRE),
            brk("bad", "3", ad("x"), format = "hologram"),
            brk("m1", "5.5", ad("a")),
            brk("m2", "6.3", ad("b")), // within chaining.maxGapSeconds (2 s) of m1's end
            brk("sb", "9", ad("s"), extra = """"controls":{"snapback":true},"""),
            brk("post", """{"type":"event","event":"end"}""", ad("z")),
        )
        Ads(m, duration = 10.0).use { ads ->
            ads.start()
            ads.sdk.play()
            // Once the chained pair has ended, a seek across sb snaps back to it.
            waitUntil("chained pair end") { "end:m2" in ads.breakFlow() }
            ads.sdk.seek(9.6)
            waitUntil("post-roll end", 20_000) { "end:post" in ads.breakFlow() }
            assertTrue("DA-SNAPBACK-APPLIED" in ads.codes())
            assertEquals(
                listOf("begin:pre", "end:pre", "skipped:bad", "begin:m1", "begin:m2", "end:m2", "begin:sb", "end:sb", "begin:post", "end:post"),
                ads.breakFlow(),
            )
            val pre = ads.flow().let { it.subList(it.indexOf(ADBREAKBEGIN), it.indexOf(ADBREAKEND) + 1) }
            val ad = listOf(ADBEGIN, ADFIRSTQUARTILE, ADMIDPOINT, ADTHIRDQUARTILE, ADEND)
            assertEquals(listOf(ADBREAKBEGIN) + ad + ad + ADBREAKEND, pre)
            assertTrue(ads.events.any { it.type == ADTIMEUPDATE })
            assertTrue("DA-BREAK-NO-PLAYABLE-ASSET" in ads.codes())
        }
    }

    @Test
    fun s3PlayPauseAndSeekSnapBackToAnUnplayedBreak() {
        Ads(manifest(brk("m", "2", ad("a"), extra = """"controls":{"snapback":true},"""))).use { ads ->
            ads.start()
            ads.sdk.play()
            waitUntil("content playing") { ads.player.currentTime > 0.3 }
            ads.sdk.pause()
            assertTrue(ads.player.paused)
            ads.sdk.play()
            assertFalse(ads.player.paused)
            ads.events.clear()
            ads.sdk.seek(5.0)
            assertTrue(ads.flow().indexOf(WAITING) in 0 until ads.flow().indexOf(PLAYING))
            ads.await(ADBEGIN)
            ads.sdk.play()
            assertTrue("play() is ignored during an ad", ads.player.paused)
            ads.await(ADBREAKEND)
            assertEquals(listOf("begin:m", "end:m"), ads.breakFlow())
            waitUntil("content resumed after the break") { !ads.player.paused && ads.player.currentTime >= 5.0 }
        }
    }

    @Test
    fun s4SkipHonoursSkipOffsetAndClickReturnsTheClickThrough() {
        val clicky = ad("a", 1.5, ""","interaction":{"clickThrough":"https://advertiser.example/a"}""")
        Ads(manifest(brk("m", "0", clicky, ad("b", 1.5), extra = PRE + """"controls":{"skipOffset":0.3},"""))).use { ads ->
            ads.start()
            ads.await(ADBEGIN)
            assertFalse(ads.sdk.skipAd())
            assertTrue("DA-AD-SKIP-SUPPRESSED" in ads.codes())
            assertEquals("https://advertiser.example/a", ads.sdk.clickAd())
            ads.renderer.click()
            assertEquals(2, ads.events.count { it.type == ADCLICK })
            waitUntil("skip offset played") { ads.events.any { it is AdTimeupdateEvent && it.currentTime >= 0.3 } }
            assertTrue(ads.sdk.skipAd())
            assertTrue("DA-AD-SKIPPED" in ads.codes())
            ads.await(ADBREAKEND)
            assertEquals(listOf(ADBREAKBEGIN, ADBEGIN, ADCLICK, ADCLICK), ads.flow().filter { it != ADFIRSTQUARTILE && it != PLAYING }.take(4))
            assertEquals(1, ads.events.count { it.type == ADBEGIN })
            assertNull("no ad on screen", ads.sdk.clickAd())
        }
    }

    @Test
    fun s5EndSessionAbandonsTheRunningBreakAndDestroyStopsEverything() {
        Ads(manifest(brk("m", "0", ad("a", 5.0), extra = PRE))).use { ads ->
            ads.start()
            ads.await(ADBEGIN)
            ads.sdk.endSession()
            assertFalse(ads.sdk.isSessionActive)
            assertEquals(AdBreakPhase.IDLE, ads.sdk.adBreakStatus.phase)
            val codes = ads.codes()
            assertTrue(codes.indexOf("DA-BREAK-ABANDONED") in 0 until codes.indexOf("DA-SESSION-ENDED"))
            ads.sdk.destroy()
            val seen = ads.events.size
            ads.player.play()
            assertEquals(seen, ads.events.size)
        }
    }
}
