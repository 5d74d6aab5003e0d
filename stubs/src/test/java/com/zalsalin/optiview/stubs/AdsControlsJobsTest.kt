package com.zalsalin.optiview.stubs

import com.zalsalin.optiview.ads.core.AssetParameterMacroValue
import com.zalsalin.optiview.ads.core.DiscoveredAdsManifestUrl
import com.zalsalin.optiview.ads.sdk.AdBreakPhase
import com.zalsalin.optiview.ads.sdk.AdBreakStatusEvent
import com.zalsalin.optiview.ads.sdk.AdChannelChangeEvent
import com.zalsalin.optiview.ads.sdk.DiagnosticEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBEGIN
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADBREAKEND
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.ADCHANNELCHANGE
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType.SCHEDULEDBREAKSCHANGE
import com.zalsalin.optiview.ads.sdk.PresentationSurface
import com.zalsalin.optiview.ads.sdk.ScheduledBreaksChangeEvent
import com.zalsalin.optiview.ads.sdk.SessionConfig
import com.zalsalin.optiview.ads.sdk.VolumeChangeEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs S6-S11: asset parameters, listeners and diagnostics, audio and PiP, status, manifest updates, discovery. */
class AdsControlsJobsTest {
    private val later = manifest(brk("m", "20", ad("a")))

    @Test
    fun s6AssetParametersAndMacrosReachTheRenderer() {
        Ads(later).use { ads ->
            ads.start(SessionConfig(MANIFEST_URL, assetParameters = mapOf("site" to "tests"), assetParameterMacros = mapOf("\$PPID\$" to { "p1" })))
            assertEquals(mapOf("site" to "tests"), ads.renderer.assetParameters)
            assertEquals(AssetParameterMacroValue.of("p1"), ads.renderer.assetParameterMacros["\$PPID\$"]?.invoke())
            ads.sdk.updateAssetParameters(mapOf("ppid" to "p2"))
            assertEquals("p2", ads.renderer.assetParameters["ppid"])
            ads.sdk.updateAssetParameterMacros(mapOf("\$SEG\$" to { "s" }))
            ads.sdk.updateAssetParameterMacroValues(mapOf("\$AGE\$" to { AssetParameterMacroValue.of("9") }))
            assertEquals(AssetParameterMacroValue.of("s"), ads.renderer.assetParameterMacros["\$SEG\$"]?.invoke())
            assertEquals(AssetParameterMacroValue.of("9"), ads.renderer.assetParameterMacros["\$AGE\$"]?.invoke())
            val updates = ads.diagnostics.filter { it.code == "DA-ASSET-PARAMETERS-UPDATED" }.map { it.context?.get("keys") }
            assertEquals(listOf(listOf("\$SEG\$"), listOf("\$AGE\$")), updates)
        }
    }

    @Test
    fun s7ListenersStopAfterRemovalAndTheExportCarriesVersionConfigAndBuffer() {
        Ads(later).use { ads ->
            val seen = mutableListOf<OptiViewAdsEvent>()
            val codes = mutableListOf<String>()
            val onEvent: (OptiViewAdsEvent) -> Unit = { seen += it }
            val onDiagnostic: (DiagnosticEvent) -> Unit = { codes += it.code }
            ads.sdk.addEventListener(SCHEDULEDBREAKSCHANGE, onEvent)
            ads.sdk.onDiagnostic(onDiagnostic)
            ads.start()
            assertEquals(listOf("m"), (seen.single() as ScheduledBreaksChangeEvent).breaks.map { it.id })
            assertTrue("DA-SESSION-STARTED" in codes)
            ads.sdk.removeEventListener(SCHEDULEDBREAKSCHANGE, onEvent)
            ads.sdk.offDiagnostic(onDiagnostic)
            ads.sdk.endSession()
            assertEquals(1, seen.size)
            assertFalse("DA-SESSION-ENDED" in codes)
            val report = ads.sdk.exportDiagnostics()
            assertEquals("1.6.1", report.sdkVersion)
            assertEquals("overlay", report.config.adInsertion)
            assertTrue(report.diagnostics.any { it.code == "DA-SESSION-ENDED" })
        }
    }

    @Test
    fun s8VolumeIsClampedAndPictureInPicturePlaysBreaksAsSingle() {
        Ads(manifest(brk("m", "0", ad("a", 0.6), extra = PRE, format = "double"))).use { ads ->
            ads.sdk.volume = 0.4
            ads.sdk.volume = 7.0
            ads.sdk.muted = true
            assertEquals(1.0, ads.player.volume, 0.0)
            assertTrue(ads.player.muted)
            val changes = ads.events.filterIsInstance<VolumeChangeEvent>().map { it.muted to it.volume }
            assertEquals(listOf(false to 0.4, false to 1.0, true to 1.0), changes)
            ads.sdk.setPictureInPicture(true)
            assertTrue(ads.sdk.isPictureInPicture())
            ads.start()
            ads.await(ADBEGIN)
            val state = ads.sdk.getPresentationState()
            assertTrue(state.pictureInPicture)
            assertEquals(PresentationSurface.AD, state.showing)
            assertEquals("single", ads.diagnostics.single { it.code == "DA-PIP-FORMAT-OVERRIDE" }.context?.get("effective"))
        }
    }

    @Test
    fun s9StatusAndScheduleFollowTheBreak() {
        Ads(manifest(brk("m", "0.5", ad("a"), ad("b")))).use { ads ->
            ads.start()
            assertEquals(listOf("m" to false), ads.sdk.scheduledBreaks.map { it.id to it.played })
            assertFalse(ads.sdk.isAdPlaying)
            ads.sdk.play()
            ads.await(ADBEGIN)
            assertTrue(ads.sdk.isAdPlaying)
            val status = ads.sdk.adBreakStatus
            assertEquals(AdBreakPhase.ACTIVE, status.phase)
            assertEquals("m" to 2, status.break_?.id to status.totalAds)
            ads.await(ADBREAKEND)
            assertEquals(AdBreakPhase.IDLE, ads.sdk.adBreakStatus.phase)
            assertEquals(listOf("m" to true), ads.sdk.scheduledBreaks.map { it.id to it.played })
            val phases = ads.events.filterIsInstance<AdBreakStatusEvent>().map { it.status.phase }.distinct()
            assertEquals(listOf(AdBreakPhase.ACTIVE, AdBreakPhase.COMPLETE, AdBreakPhase.IDLE), phases.filter { it != AdBreakPhase.UPCOMING })
        }
    }

    @Test
    fun s10PolledManifestsUpdateTheScheduleAndSwitchChannels() {
        val polling = """"polling":{"idle":0.2,"active":0.2},"delivery":[{"mode":"sgai"}],"""
        Ads(manifest(brk("m", "20", ad("a")), extra = polling + """"channelId":"one",""")).use { ads ->
            ads.start()
            assertEquals("sgai", ads.diagnostics.first { it.code == "DA-DELIVERY-MODE-RESOLVED" }.context?.get("mode"))
            ads.manifest = manifest(brk("m", "20", ad("a")), brk("n", "25", ad("b")), extra = polling + """"channelId":"one",""")
            waitUntil("polled break n scheduled") { ads.sdk.scheduledBreaks.map { it.id } == listOf("m", "n") }
            assertTrue("DA-MANIFEST-POLLED" in ads.codes())
            ads.manifest = manifest(brk("k", "22", ad("c")), extra = polling + """"channelId":"two",""")
            ads.await(ADCHANNELCHANGE)
            val change = ads.events.filterIsInstance<AdChannelChangeEvent>().single()
            assertEquals("two", change.channelId)
            waitUntil("channel two scheduled") { ads.sdk.scheduledBreaks.map { it.id } == listOf("k") }
            assertTrue("DA-MANIFEST-CHANNEL-CHANGED" in ads.codes())
        }
    }

    @Test
    fun s11StartsWithTheUrlThePlayerDiscoversRestartsOnChangeAndEndsWhenItGoes() {
        Ads(later, configure = { it.copy(manifestUrlDiscovery = true) }).use { ads ->
            ads.player.discoveredAdsManifestUrl = DiscoveredAdsManifestUrl.Available(MANIFEST_URL)
            ads.start(SessionConfig())
            assertTrue(ads.sdk.isSessionActive)
            assertTrue("DA-MANIFEST-URL-DISCOVERED" in ads.codes())
            ads.player.discoveredAdsManifestUrl = DiscoveredAdsManifestUrl.Available("$MANIFEST_URL?v=2")
            waitUntil("session restarted on the new URL") { ads.codes().count { it == "DA-SESSION-STARTED" } == 2 }
            ads.player.discoveredAdsManifestUrl = DiscoveredAdsManifestUrl.Unavailable
            waitUntil("session ended") { ads.codes().last() == "DA-SESSION-ENDED" }
            assertFalse(ads.sdk.isSessionActive)
        }
    }
}
