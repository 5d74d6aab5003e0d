package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.ExternalPlaybackChange
import com.zalsalin.optiview.ads.core.PlayerAdapter
import com.zalsalin.optiview.ads.core.PlayerAdapterEvent
import com.zalsalin.optiview.ads.sdk.ExternalVendorConfiguration
import com.zalsalin.optiview.ads.sdk.ExternalVendorConfigurationChangeEvent
import com.zalsalin.optiview.ads.sdk.LiveStartPushbackConfig
import com.zalsalin.optiview.ads.sdk.ManifestMockResponse
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBEGIN
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBREAKEND
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.EXTERNALVENDORCONFIGURATIONCHANGE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsExternalVendors
import com.zalsalin.optiview.ads.sdk.OptiViewAdsExternalVendorsConfig
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.net.InetAddress

/** Jobs S12-S16: pause ads, in-session vendor configuration, live start, Lens reports, external vendors alone. */
class AdsExtrasJobsTest {
    private val vendors = """"vendorConfiguration":[{"type":"external","provider":"acme","assetParameters":{"site":"tests","viewer":"${'$'}VIEWER${'$'}"}}],"""

    @Test
    fun s12APauseAdShowsOnPauseAfterContentPlayedAndHidesOnResume() {
        val pauseBreak = """{"id":"p","start":{"type":"event","event":"pause"},"duration":5,"controls":{"skipOffset":0.3},""" +
            """"variants":[{"format":"single","assets":[{"id":"still","type":"static","uri":"https://ads.example/p.png","mimeType":"image/png"}]}]}"""
        Ads(manifest(pauseBreak)).use { ads ->
            ads.start()
            ads.sdk.play()
            waitUntil("content played") { ads.player.currentTime > 0.3 }
            ads.sdk.pause()
            waitUntil("pause ad shown") { ads.renderer.pauseAdLog == listOf("show:still") }
            ads.sdk.play()
            assertTrue("resume is held until the skip offset", ads.player.paused)
            Thread.sleep(400)
            ads.sdk.play()
            assertFalse(ads.player.paused)
            assertEquals(listOf("show:still", "hide"), ads.renderer.pauseAdLog)
        }
    }

    @Test
    fun s13TheSessionExposesTheManifestsExternalVendorConfigurations() {
        Ads(manifest(brk("m", "20", ad("a")), extra = vendors)).use { ads ->
            assertNull(ads.sdk.getExternalVendorConfiguration("acme"))
            ads.start()
            val acme = ExternalVendorConfiguration("acme", mapOf("site" to "tests", "viewer" to "\$VIEWER\$"))
            assertEquals(acme, ads.sdk.getExternalVendorConfiguration("acme"))
            assertEquals(listOf(acme), ads.sdk.externalVendorConfiguration)
            assertNull(ads.sdk.getExternalVendorConfiguration("other"))
            assertEquals(listOf("acme"), ads.events.filterIsInstance<ExternalVendorConfigurationChangeEvent>().map { it.provider })
            ads.sdk.endSession()
            assertEquals(emptyList<ExternalVendorConfiguration>(), ads.sdk.externalVendorConfiguration)
        }
    }

    @Test
    fun s14ALiveStartIsPushedBackAndExternalPlaybackIsHeldDuringABreak() {
        val pushback = LiveStartPushbackConfig(enabled = true, minimumDistanceTargetDurations = 3.0, targetDurationSeconds = 2.0)
        Ads(manifest(), duration = Double.POSITIVE_INFINITY, liveWindowSec = 60.0, configure = { it.copy(liveStartPushback = pushback) }).use { ads ->
            ads.start()
            ads.sdk.play()
            waitUntil("pushback landed") { "DA-LIVE-START-PUSHBACK-LANDED" in ads.codes() }
            val landed = ads.diagnostics.single { it.code == "DA-LIVE-START-PUSHBACK-LANDED" }.context!!
            assertEquals("seeked", landed["reason"])
            assertTrue("landed ${landed["landedOffsetSec"]} s behind", (landed["landedOffsetSec"] as Double) >= 6.0 - 0.5)
        }
        var airplay = "inactive"
        val allowCalls = mutableListOf<Boolean>()
        val ssb = """"vendorConfiguration":[{"type":"gam","ssai":[{"ssb":{"uri":"https://ssb.example/live.m3u8"}}]}],"""
        val withAirPlay = { stub: StubPlayer ->
            object : PlayerAdapter by stub {
                override val externalPlaybackState get() = airplay
                override fun setExternalPlaybackAllowed(allowed: Boolean) { allowCalls += allowed }
            }
        }
        Ads(manifest(brk("m", "0", ad("a", 0.6), extra = PRE), extra = ssb), wrap = withAirPlay).use { ads ->
            ads.start()
            ads.await(ADBEGIN)
            airplay = "connecting"
            ads.player.emit(PlayerAdapterEvent.EXTERNALPLAYBACKCHANGE, ExternalPlaybackChange(airplay, "tv"))
            assertEquals("a break is playing", "DA-EXTERNAL-PLAYBACK-BLOCKED", ads.codes().last())
            ads.await(ADBREAKEND)
            waitUntil("allowed after the break") { "DA-EXTERNAL-PLAYBACK-ALLOWED" in ads.codes() }
        }
        assertEquals(listOf(false, true), allowCalls)
    }

    @Test
    fun s15AdEventsReachTheLensIngestInTheAdsNamespace() {
        Ads(manifest(brk("s15", "0", ad("s15-a", 1.0), extra = PRE + """"controls":{"skipOffset":0},"""))).use { ads ->
            ads.start()
            ads.await(ADBEGIN)
            ads.sdk.clickAd()
            assertTrue(ads.sdk.skipAd())
            ads.await(ADBREAKEND)
            ads.sdk.endSession()
            fun reported(what: String, vararg parts: String) = waitUntil(what) { ingest.lines.any { line -> parts.all { it in line } } }
            val ns = """com.zalsalin.optiview-ns="ads""""
            reported("click report", ns, """-brid="s15"""", """cen="adclick"""")
            reported("skip end reason", ns, """-adasid="s15-a"""", "-ader=s")
        }
    }

    @Test
    fun s16ExternalVendorsWithoutASessionResolveMacrosPerReadAndFailOnABadFetch() {
        val body = manifest(extra = vendors)
        val config = OptiViewAdsExternalVendorsConfig(
            MANIFEST_URL,
            assetParameters = mapOf("app" to "t"),
            assetParameterMacros = mapOf("\$VIEWER\$" to { "v1" }),
            interceptManifestRequest = { _, _ -> ManifestMockResponse(body) },
        )
        val ev = OptiViewAdsExternalVendors.create(config)
        val changes = mutableListOf<OptiViewAdsEvent>()
        ev.addEventListener(EXTERNALVENDORCONFIGURATIONCHANGE) { changes += it }
        runBlocking { ev.start() }
        assertEquals(mapOf("app" to "t", "site" to "tests", "viewer" to "v1"), ev.getExternalVendorConfiguration("acme")?.assetParameters)
        ev.updateAssetParameterMacros(mapOf("\$VIEWER\$" to { "v2" }))
        ev.updateAssetParameters(mapOf("app" to "u"))
        assertEquals(mapOf("app" to "u", "site" to "tests", "viewer" to "v2"), ev.getExternalVendorConfiguration().single().assetParameters)
        assertEquals(listOf("acme"), changes.map { (it as ExternalVendorConfigurationChangeEvent).provider })
        assertEquals("1.6.1", ev.exportDiagnostics().sdkVersion)
        ev.stop()
        assertNull(ev.getExternalVendorConfiguration("acme"))
        ev.destroy()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setResponseCode(503))
            server.start(InetAddress.getByName("127.0.0.1"), 0)
            val failing = OptiViewAdsExternalVendors.create(OptiViewAdsExternalVendorsConfig(server.url("/m.json").toString()))
            val codes = mutableListOf<String>()
            failing.onDiagnostic { codes += it.code }
            try {
                runBlocking { failing.start() }
                fail("start should throw")
            } catch (expected: Exception) {
            }
            assertTrue("DA-MANIFEST-FETCH-FAILED" in codes)
            failing.destroy()
        }
    }
}
