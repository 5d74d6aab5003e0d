/*
 * The caller's part, and no more: point Lens at the ingest stand-in, create the ads SDK with the
 * player and renderer stand-ins, play a session with a pre-roll and a mid-roll (click one ad, skip
 * one), end and destroy it, then read the same manifest's external vendor configurations.
 * The manifest (manifest.json beside this program) is handed in through interceptManifestRequest.
 */
package com.zalsalin.optiview.example

import com.zalsalin.optiview.ads.sdk.ManifestMockResponse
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

private const val MANIFEST_URL = "https://ads.example/manifest.json"

fun main() {
    val manifest = object {}.javaClass.getResource("/manifest.json")!!.readText()
    val ingest = StubLensIngest()
    Lens.useDevelopmentBackend(ingest.url)

    val player = StubPlayer(duration = 20.0)
    val renderer = StubAdRenderer(player)
    val ads = OptiViewAds.create(
        OptiViewAdsConfig(player = player, interceptManifestRequest = { _, _ -> ManifestMockResponse(manifest) }),
        renderer,
    )
    val events = LinkedBlockingQueue<OptiViewAdsEvent>()
    OptiViewAdsEventType.entries.forEach { type ->
        ads.addEventListener(type) { e ->
            if (type != OptiViewAdsEventType.ADTIMEUPDATE && type != OptiViewAdsEventType.ADBREAKSTATUS) {
                println("[event] ${describe(e)}")
            }
            events += e
        }
    }
    ads.onDiagnostic { d -> println("[diagnostic] ${d.code} ${d.message}") }

    fun await(type: OptiViewAdsEventType): OptiViewAdsEvent {
        while (true) {
            val e = events.poll(30, TimeUnit.SECONDS) ?: error("timed out waiting for ${type.value}")
            if (e.type == type) return e
        }
    }

    runBlocking { ads.startSession(SessionConfig(manifestUrl = MANIFEST_URL)) }
    ads.play()
    await(OptiViewAdsEventType.ADBEGIN)
    Thread.sleep(500)
    println("clickAd() -> ${ads.clickAd()}")
    await(OptiViewAdsEventType.ADBREAKEND)
    await(OptiViewAdsEventType.ADBEGIN)
    Thread.sleep(1_200)
    println("skipAd() -> ${ads.skipAd()}")
    await(OptiViewAdsEventType.ADBREAKEND)
    ads.endSession()
    ads.destroy()

    val vendors = OptiViewAdsExternalVendors.create(
        OptiViewAdsExternalVendorsConfig(
            manifestUrl = MANIFEST_URL,
            interceptManifestRequest = { _, _ -> ManifestMockResponse(manifest) },
        ),
    )
    runBlocking { vendors.start() }
    vendors.getExternalVendorConfiguration().forEach { println("[external vendor] ${it.provider} ${it.assetParameters}") }
    vendors.destroy()

    // Lens posts in the background: give the last batch a moment to arrive.
    ingest.await(3_000) { "e=" in it }
    Thread.sleep(500)
    ingest.close()
}

private fun describe(e: OptiViewAdsEvent): String = e.toString().substringBefore('(') + " " + e.type.value
