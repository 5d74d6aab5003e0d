/*
 * The caller's part, and no more: point Lens at the ingest stand-in, create the ads SDK with the
 * player and renderer stand-ins, play a session with a pre-roll and a mid-roll (click one ad, skip
 * one), end and destroy it, then read the same manifest's external vendor configurations.
 * The manifest (manifest.json beside this program) is handed in through interceptManifestRequest.
 */
package com.zalsalin.optiview.example

import com.zalsalin.optiview.ads.sdk.AdBeginEvent
import com.zalsalin.optiview.ads.sdk.AdBreakBeginEvent
import com.zalsalin.optiview.ads.sdk.AdBreakEndEvent
import com.zalsalin.optiview.ads.sdk.AdBreakSkippedEvent
import com.zalsalin.optiview.ads.sdk.AdBreakStatusEvent
import com.zalsalin.optiview.ads.sdk.AdClickEvent
import com.zalsalin.optiview.ads.sdk.AdEndEvent
import com.zalsalin.optiview.ads.sdk.AdErrorEvent
import com.zalsalin.optiview.ads.sdk.AdFirstQuartileEvent
import com.zalsalin.optiview.ads.sdk.AdMidpointEvent
import com.zalsalin.optiview.ads.sdk.AdThirdQuartileEvent
import com.zalsalin.optiview.ads.sdk.AdTimeupdateEvent
import com.zalsalin.optiview.ads.sdk.ExternalVendorConfigurationChangeEvent
import com.zalsalin.optiview.ads.sdk.ManifestMockResponse
import com.zalsalin.optiview.ads.sdk.PlayingEvent
import com.zalsalin.optiview.ads.sdk.ScheduledBreaksChangeEvent
import com.zalsalin.optiview.ads.sdk.WaitingEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAds
import com.zalsalin.optiview.ads.sdk.OptiViewAdsConfig
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEvent
import com.zalsalin.optiview.ads.sdk.OptiViewAdsEventType
import com.zalsalin.optiview.ads.sdk.OptiViewAdsExternalVendors
import com.zalsalin.optiview.ads.sdk.OptiViewAdsExternalVendorsConfig
import com.zalsalin.optiview.ads.sdk.SessionConfig
import com.zalsalin.optiview.lens.Lens
import com.zalsalin.optiview.stubs.StubAdRenderer
import com.zalsalin.optiview.stubs.StubLensIngest
import com.zalsalin.optiview.stubs.StubPlayer
import kotlinx.coroutines.runBlocking
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Only a key: both configurations answer the fetch of this URL through interceptManifestRequest
 * with the bundled manifest text.
 */
private const val MANIFEST_URL = "https://ads.example/manifest.json"

fun main() {
    // Reads manifest.json from the classpath root; the !! throws NullPointerException when the
    // resource is missing.
    val manifest = object {}.javaClass.getResource("/manifest.json")!!.readText()
    val ingest = StubLensIngest()
    try {
        // Set once, before any session exists; LensDevTest shows that Lens.useDevelopmentBackend
        // throws IllegalStateException once a development backend is already set.
        Lens.useDevelopmentBackend(ingest.url)
        playSession(manifest)
        readExternalVendors(manifest)
        // Lens posts in the background: give the last batch a moment to arrive.
        Thread.sleep(1_000)
    } finally {
        // Stops the ingest server even when the session or the vendor read throws.
        ingest.close()
    }
}

private fun playSession(manifest: String) {
    // A finite 20 s stream, since StubPlayer treats an infinite duration as live; the renderer
    // pauses and resumes this same player around each break.
    val player = StubPlayer(duration = 20.0)
    val renderer = StubAdRenderer(player)
    val ads = OptiViewAds.create(
        OptiViewAdsConfig(player = player, interceptManifestRequest = { _, _ -> ManifestMockResponse(manifest) }),
        renderer,
    )
    // Listeners fill this queue and await drains it on the main thread; the blocking queue gives
    // poll a timeout.
    val events = LinkedBlockingQueue<OptiViewAdsEvent>()
    // One listener per event type, so await can see every event; an event is queued even when
    // describe returns null and nothing is printed.
    OptiViewAdsEventType.entries.forEach { type ->
        ads.addEventListener(type) { e ->
            describe(e)?.let { println("[event] ${e.type.value} $it") }
            events += e
        }
    }
    ads.onDiagnostic { d -> println("[diagnostic] ${d.code} ${d.message}") }

    fun await(type: OptiViewAdsEventType) {
        // Discards queued events until one of the wanted type; each poll waits up to 30 s, so the
        // error fires only after 30 s with no event at all, not when other events keep coming and
        // the wanted one never does.
        while ((events.poll(30, TimeUnit.SECONDS) ?: error("no ${type.value} within 30 s")).type != type) continue
    }
    try {
        // startSession is suspending, so runBlocking holds the main thread until the session has
        // started.
        runBlocking { ads.startSession(SessionConfig(manifestUrl = MANIFEST_URL)) }
        ads.play()
        await(OptiViewAdsEventType.ADBEGIN)
        Thread.sleep(500)
        println("clickAd() -> ${ads.clickAd()}")
        // The first ADBREAKEND closes the pre-roll; the next ADBEGIN that follows it belongs to
        // the mid-roll.
        await(OptiViewAdsEventType.ADBREAKEND)
        await(OptiViewAdsEventType.ADBEGIN)
        Thread.sleep(1_200)
        println("skipAd() -> ${ads.skipAd()}")
        await(OptiViewAdsEventType.ADBREAKEND)
        Thread.sleep(1_000)
        ads.endSession()
    } finally {
        // Runs even when an await throws; the ads SDK is destroyed before the player it drives.
        ads.destroy()
        player.destroy()
    }
}

private fun readExternalVendors(manifest: String) {
    // A separate object with no session that fetches the same manifest; the macro value is a
    // function, not a fixed string.
    val vendors = OptiViewAdsExternalVendors.create(
        OptiViewAdsExternalVendorsConfig(
            manifestUrl = MANIFEST_URL,
            assetParameterMacros = mapOf("\$VIEWER_ID\$" to { "viewer-42" }),
            interceptManifestRequest = { _, _ -> ManifestMockResponse(manifest) },
        ),
    )
    try {
        // start is suspending and must finish before the configurations are read below.
        runBlocking { vendors.start() }
        vendors.getExternalVendorConfiguration().forEach { println("[external vendor] ${it.provider} ${it.assetParameters}") }
    } finally {
        vendors.destroy()
    }
}

private var lastPhase = ""
/**
 * Both fields keep describe from printing repeats. For example, with the renderer ticking every
 * 100 ms, times 1.0 to 1.9 truncate to "a 1s", so that line prints once, and 2.0 prints "a 2s". A
 * status line prints only when the phase differs from the last one printed.
 */
private var lastTime = ""

/** One line per event; ad time updates once per second, status on a phase change. */
private fun describe(e: OptiViewAdsEvent): String? = when (e) {
    is AdBreakBeginEvent -> e.break_.id
    is AdBreakEndEvent -> e.break_.id
    is AdBreakSkippedEvent -> "${e.breakInfo.id} (${e.reason})"
    is AdBeginEvent -> "${e.break_.id} ${e.assetId} (${e.adIndex + 1}/${e.totalAds})"
    is AdEndEvent -> "${e.break_.id} ${e.assetId}"
    is AdFirstQuartileEvent -> e.assetId
    is AdMidpointEvent -> e.assetId
    is AdThirdQuartileEvent -> e.assetId
    is AdTimeupdateEvent -> "${e.assetId} ${e.currentTime.toInt()}s".takeIf { it != lastTime }?.also { lastTime = it }
    is AdClickEvent -> "${e.assetId} -> ${e.clickThrough}"
    is AdBreakStatusEvent -> e.status.phase.toString().takeIf { it != lastPhase }?.also { lastPhase = it }
    is PlayingEvent -> e.source.toString()
    is WaitingEvent -> e.source.toString()
    is AdErrorEvent -> e.error.message
    is ScheduledBreaksChangeEvent -> e.breaks.joinToString { "${it.id}@${it.startSec}${if (it.played) " played" else ""}" }
    is ExternalVendorConfigurationChangeEvent -> e.provider
    else -> ""
}
